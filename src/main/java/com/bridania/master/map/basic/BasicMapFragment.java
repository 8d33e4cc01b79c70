/*
 * Shows one map image in a zoomable view and offers a one-time download of a newer version. The
 * MapConfiguration comes from the fragment arguments. On view creation the fragment decodes the
 * image from the app cache, falls back to the same relative path in the bundled assets, and
 * displays it. The update check runs from whichever of setUserVisibleHint or onViewCreated first
 * finds the page visible with a configuration loaded. The hasCheckedUpdate flag keeps it from
 * running twice and is saved across recreation. Confirming the dialog runs onClickUpdate, which
 * shows the new bitmap and asks the host activity, a TitleUpdateListener, to refresh its title.
 */
package com.bridania.master.map.basic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridania.master.R;
import com.bridania.master.base.BaseFragment;
import com.bridania.master.map.MapConfiguration;
import com.bridania.master.map.updaters.MapUpdater;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.theme.ThemeManager;
import com.bridania.master.util.BundleChecker;
import com.bridania.master.view.TouchImageView;

import java.io.File;
import java.io.InputStream;

public class BasicMapFragment extends BaseFragment {
	private LinearLayout progressLayout;
	private static final String TAG = BasicMapFragment.class.getSimpleName();
	public static final String ARG_MAP_CONFIGURATION = "map_configuration";

	private TouchImageView mapImageView;
	private MapConfiguration mapConfiguration;
	private View emptyView;
	private TitleUpdateListener titleUpdateListener;

	/**
	 * Records the last pager visibility hint, which can arrive before the view and configuration
	 * exist; onViewCreated replays the check from it.
	 */
	private boolean userVisible = false;
	/**
	 * Saved under "has_checked_update" so a recreated fragment does not show the update dialog a
	 * second time.
	 */
	private boolean hasCheckedUpdate = false;

	public static BasicMapFragment newInstance() {
		return new BasicMapFragment();
	}

	public BasicMapFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement TitleUpdateListener, or this cast throws
		// ClassCastException while attaching.
		titleUpdateListener = (TitleUpdateListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.map_basic_activity, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		emptyView = view.findViewById(R.id.map_basic_empty);

		mapImageView = (TouchImageView) view.findViewById(R.id.map_image);
		mapImageView.setMaxZoom(20.0f);

		// Loaded before the update check below needs it; setUserVisibleHint skips the check while
		// this field is still null.
		mapConfiguration = BundleChecker.getExtraOrThrow(ARG_MAP_CONFIGURATION, MapConfiguration.class, getArguments());

		try {
			progressLayout = (LinearLayout) view.findViewById(R.id.progressRoot);
		} catch(NullPointerException npe) {
			npe.printStackTrace();
		}

		// Set progress box colors
		if(progressLayout != null) {
			progressLayout.setBackgroundColor(PreferencesFactory.getActiveAppPreferences().getAccentColor());

			((TextView)progressLayout.findViewById(R.id.progressText)).setTextColor(ThemeManager.getActionBarTextColor(getActivity()));
		}

		// Restored before the visibility test so a recreated fragment whose check already ran
		// stays quiet.
		if(savedInstanceState != null) {
			hasCheckedUpdate = savedInstanceState.getBoolean("has_checked_update");
		}

		if(userVisible && !hasCheckedUpdate) {
			checkMapUpdate();
		}

		String key = mapConfiguration.getLocalKey();
		// A missing, empty or literal "null" key means there is no local image, so nothing is
		// decoded and the layout's initial visibility stays.
		if (key == null || TextUtils.isEmpty(key) || key.equalsIgnoreCase("null")) {
			return;
		}

		// Resolves to cacheDir/maps/<appId>/<updateKey>/<key>/<imageResourceFolder>, with the last
		// segment opened as the image file itself.
		File  file = new File(getActivity().getApplicationContext().getCacheDir() + File.separator +
				"maps" + File.separator +
				PreferencesFactory.getGlobalPreferences().getActiveAppId() + File.separator +
				mapConfiguration.getUpdateKey() + File.separator +
				key + File.separator +
				mapConfiguration.getImageResourceFolder());
		Bitmap mapBitmap =  BitmapFactory.decodeFile(file.getAbsolutePath());

		// decodeFile gives null when the cached file is missing or undecodable; the bundled asset
		// at the same relative path is tried next.
		if(mapBitmap == null){
			mapBitmap = loadAssetBitmap(key);
		}

		// When both sources fail, loadMap is not called at all.
		if(mapBitmap != null){
			loadMap(mapBitmap);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		userVisible = isVisibleToUser;

		// Calls made before onViewCreated are skipped here and handled there through userVisible.
		if ((mapConfiguration != null) && isVisibleToUser && !hasCheckedUpdate) {
			checkMapUpdate();
		}
	}

	/**
	 * Runs the basic-map update sized with the default display; completion hides the progress box
	 * that the dialog's confirm button showed.
	 */
	public void onClickUpdate() {
		MapUpdater.updateBasicMap(getActivity(), getActivity().getWindowManager().getDefaultDisplay(), mapConfiguration, new MapUpdater.SimpleMapUpdateListener() {
			@Override
			public void onBasicComplete(Bitmap mapBitmap) {
				if (progressLayout != null) {
					progressLayout.setVisibility(View.GONE);
				}
				// The view may be gone by now; a new one loads the stored update itself.
				if (getView() != null) {
					loadMap(mapBitmap);
				}
				titleUpdateListener.updateBasicMapTitle(mapConfiguration);
			}
		});
	}

	public void loadMap(Bitmap bitmap) {
        // A null bitmap hides the image view and shows the empty view instead.
        mapImageView.setImageDrawable(null);

        if (bitmap != null) {
            mapImageView.setImageBitmap(bitmap);
            getView().findViewById(R.id.map_basic_empty).setVisibility(View.GONE);
            getView().findViewById(R.id.map_image).setVisibility(View.VISIBLE);
            mapImageView.invalidateDrawable(mapImageView.getDrawable());
        } else {
            getView().findViewById(R.id.map_basic_empty).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.map_image).setVisibility(View.GONE);
        }
	}

	public void checkMapUpdate() {
		// Set before the asynchronous call so another visibility hint during the pending check
		// does not start a second one.
		hasCheckedUpdate = true;
		MapUpdater.checkUpdate(mapConfiguration, new MapUpdater.MapUpdateListener() {

			@Override
			public void onCompleted(boolean hasUpdate) {
				if (hasUpdate) {
					// The result can arrive after the fragment has left its activity, leaving no
					// context for the dialog.
					if (getActivity() == null) {
						return;
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(getString(R.string.map_update_title));
					builder.setMessage(R.string.map_update_message);
					
					builder.setPositiveButton(getString(R.string.settings_update_btn_txt), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The progress box becomes visible before the update starts;
							// onBasicComplete hides it again.
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(progressLayout != null) {
										progressLayout.setVisibility(View.VISIBLE);
									}

									onClickUpdate();
								}
							});
						}
					});
					
					// Cancel only dismisses; hasCheckedUpdate stays true, so this fragment state
					// is not asked again.
					builder.setNegativeButton(getString(R.string.general_cancel), null);
					builder.show();
				}
			}
		});
	}

	private Bitmap loadAssetBitmap(String localKeyString) {
		Bitmap bitmap = null;

		BitmapFactory.Options options = new BitmapFactory.Options();

		// Decodes at half width and height, so a 2000x1000 asset becomes 1000x500, a quarter of
		// the pixels; the cached file is decoded at full size.
		options.inSampleSize = 2;
		InputStream is;

		try {
			int appId = PreferencesFactory.getGlobalPreferences().getActiveAppId();

			is = getActivity().getAssets().open("maps" + File.separator + appId + File.separator + mapConfiguration.getUpdateKey() + File.separator + localKeyString + File.separator + mapConfiguration.getImageResourceFolder());
			bitmap = BitmapFactory.decodeStream(is, null, options);
			is.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Key must match the one read back in onViewCreated.
		outState.putBoolean("has_checked_update", hasCheckedUpdate);
	}

	public interface TitleUpdateListener {
		void updateBasicMapTitle(MapConfiguration mapConfiguration);
	}
}
