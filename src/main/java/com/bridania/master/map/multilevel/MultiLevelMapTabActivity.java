/*
 * Opens a tabbed map screen whose tabs come from a title, a map type and map ids passed in the
 * starting intent. createIntent packs these extras, turning null ids into 0. onCreate reads them
 * into fields before super.onCreate runs. updateMap loads a MapConfiguration per id for the active
 * app and adds a BasicMapFragment tab for type "PNG" or a ProFestMapFragment tab for "GPS".
 * mOnlySimpleMap, set there, decides in onCreateOptionsMenu whether the pin menu appears.
 */
package com.bridania.master.map.multilevel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.bridania.master.R;
import com.bridania.master.adapter.SimpleFragmentPagerAdapter;
import com.bridania.master.analytics.AnalyticsManagerVersion4;
import com.bridania.master.map.MapConfiguration;
import com.bridania.master.map.MapTabActivity;
import com.bridania.master.map.basic.BasicMapFragment;
import com.bridania.master.map.pro.fest.ProFestMapFragment;
import com.bridania.master.preferences.PreferencesFactory;

import java.util.ArrayList;
import java.util.List;

public class MultiLevelMapTabActivity extends MapTabActivity {
	protected static final String EXTRA_TITLE = "MAP_TITLE";
	protected static final String EXTRA_IDS = "MAP_IDS";
	protected static final String EXTRA_TYPE = "MAP_TYPE";

	public final static String TAG_PROFEST = "profest";

	private int[] mapIds;
	private String mapType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The starting intent must carry extras; the lines below read from them directly.
		Bundle extras = getIntent().getExtras();
		String title = extras.getString(EXTRA_TITLE);

		mapIds = extras.getIntArray(EXTRA_IDS);
		// createIntent stores a null id array as it is; it opens no tabs.
		if (mapIds == null) {
			mapIds = new int[0];
		}
		mapType = extras.getString(EXTRA_TYPE);

		// The fields are set first, so they already hold the intent values while the base class's
		// onCreate runs.
		super.onCreate(savedInstanceState);

		setTitle(title);
		setDrawerAllEnabled(false);
	}

	@Override
	public void onResume() {
		super.onResume();

		AnalyticsManagerVersion4.trackScreenView(this, "Map");
	}

	public static Intent createIntent(Context context, String title, String type, Integer[] ids) {
		Intent intent = new Intent(context, MultiLevelMapTabActivity.class);

		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_TYPE, type);

		// Stored as int[] so that onCreate can read it back with getIntArray
		int[] idArray = null;
		if (ids != null) {
			idArray = new int[ids.length];
			for(int i = 0; i < ids.length; i++) {
				// Null elements become 0, e.g. {3, null, 7} gives {3, 0, 7}, and id 0 is then
				// loaded like any other.
				idArray[i] = ids[i] != null ? ids[i] : 0;
			}
		}

		intent.putExtra(EXTRA_IDS, idArray);

		return intent;
	}

	@Override
	public void updateMap() {
		List<SimpleFragmentPagerAdapter.FragmentParams> instances = new ArrayList<SimpleFragmentPagerAdapter.FragmentParams>();

		// Reset on every rebuild so the flag reflects only the tabs created now.
		mOnlySimpleMap = true; //initial value

		for(int id : mapIds) {
			Bundle arguments = new Bundle();
			// Each tab gets its own copy of every intent extra plus its configuration; the tab tag
			// is the id as text.
			arguments.putAll(getIntent().getExtras());

			MapConfiguration mapConfiguration = MapConfiguration.LOADER.loadMapConfigurationById(PreferencesFactory.getActiveAppPreferences().getAppId(), id);

			// The type match is case sensitive; any other value, such as "png", adds no tab for
			// that id.
			if(mapType.equals("PNG")) {
				arguments.putParcelable(BasicMapFragment.ARG_MAP_CONFIGURATION, mapConfiguration);

				SimpleFragmentPagerAdapter.FragmentParams params = new SimpleFragmentPagerAdapter.FragmentParams(BasicMapFragment.class, mapConfiguration.getDisplayName(), String.valueOf(id), arguments);

				instances.add(params);
			} else if(mapType.equals("GPS")) {
				// GPS tabs store the configuration under BasicMapFragment's key too, so
				// ProFestMapFragment reads it by that name.
				arguments.putParcelable(BasicMapFragment.ARG_MAP_CONFIGURATION, mapConfiguration);

				SimpleFragmentPagerAdapter.FragmentParams params = new SimpleFragmentPagerAdapter.FragmentParams(ProFestMapFragment.class, mapConfiguration.getDisplayName(), String.valueOf(id), arguments);

				instances.add(params);

				mOnlySimpleMap = false;
			}
		}

		fragmentParams = instances;
		mAdapter = new SimpleFragmentPagerAdapter(this, instances);

		setPagerAdapter(mAdapter);
	}

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        // mOnlySimpleMap stays true when no GPS tab was added, including an empty id list, so the
        // pin menu then never appears.
        if (!mOnlySimpleMap && PreferencesFactory.getActiveAppPreferences().isMultiLevelMapPinsEnabled()) {
            getMenuInflater().inflate(R.menu.pin_menu, menu);
        }

        return true;
    }
}
