/*
 * Shows a list fragment's data set, which subclasses name, under a sponsor banner header, with a
 * search view and an optional grid-view menu item. onViewCreated requests the set from ModelCore
 * with this fragment as its loader. reload hands back the given set, or builds one with load when
 * none is given. The banner is added at most once. It moves to the next sponsor on resume and
 * whenever the page is hidden. Subclasses must set the event-type filter manager, because the grid
 * menu item reads it.
 */
package com.bridania.master.lineup.whenwhere;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import com.bridania.master.R;
import com.bridania.master.base.BaseListFragment;
import com.bridania.master.grid.GridViewActivity;
import com.bridania.master.lineup.lineup.EventTypeFilteringManager;
import com.bridania.master.lineup.sponsor.SponsorsCache;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.modelcore.dataset.DataSet;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.util.BundleChecker;

/**
 * Abstract base for the "When" and "Where" lists of the Lineup section.
 */
public abstract class BaseWhenWhereFragment extends BaseListFragment implements DataSet.DataSetLoader {

    public static final String TAG = "BaseWhenWhereFragment";
    public static final String SPONSOR_TAG = "sponsor_header";
    /**
     * Argument key read in onAttach; when true, the grid menu item is never inflated, whatever the
     * preferences say.
     */
    public static final String ARG_HIDE_GRID = "hide_grid_btn";

    protected ProgressBar mProgressBar;
    /**
     * Subclasses set this after data first arrives, so a rebuilt view need not show the spinner
     * again.
     */
    protected boolean mHasShownProgressSpinner = false;
    protected LinearLayout mEmptyLayout;
    /**
     * Stays null when sponsors were absent or disabled at the time addHeader ran; the sponsor
     * methods check for this.
     */
    private View header;
    private SearchView searchView;
    private boolean hideGridButton;
    /**
     * Set by subclasses; onOptionsItemSelected dereferences it when the grid item is chosen.
     */
    private EventTypeFilteringManager eventTypeFilterManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Bundle args = getArguments();
        // false is the fallback passed here, so the grid button shows unless the arguments ask to
        // hide it.
        hideGridButton = BundleChecker.getExtra(ARG_HIDE_GRID, false, args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the grid item cannot appear.
        setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lineup_activity, container, false);
    }
    
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mEmptyLayout = view.findViewById(R.id.empty_layout);
        mProgressBar = view.findViewById(R.id.lineup_bar);
        // Requests the subclass's named data set, with this fragment as the loader that builds it
        // through reload and load.
        ModelCore.getCore().requestDataSet(getDataSetName(), this);

        addHeader();
        searchView = view.findViewById(R.id.search_view);

        // From API 21 the list joins nested scrolling; below that, the list instead gets a bottom
        // margin as tall as the search view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getListView().setNestedScrollingEnabled(true);
        } else {
            searchView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver obs = view.getViewTreeObserver();

                    // The height is 0 until the search view is laid out, so the listener stays
                    // until a real height appears, then removes itself and sets the margin once.
                    if (searchView.getHeight() != 0) {
                        // removeGlobalOnLayoutListener is the name used before API 16.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            obs.removeGlobalOnLayoutListener(this);
                        } else {
                            obs.removeOnGlobalLayoutListener(this);
                        }

                        // Assumes the list sits directly in a CoordinatorLayout, or this cast
                        // fails.
                        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) getListView().getLayoutParams();
                        params.bottomMargin = searchView.getHeight();
                        getListView().setLayoutParams(params);
                    }
                }
            });
        }

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the collapsed search view expands it for typing.
                searchView.onActionViewExpanded();
            }
        });
    }

    public SearchView getSearchView() {
        return searchView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The grid item needs both: not hidden by the arguments and enabled in the active
        // preferences.
        if (!hideGridButton && PreferencesFactory.getActiveAppPreferences().isGridViewEnabled()) {
            inflater.inflate(R.menu.shared_gridview_menu, menu);
        }
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_gridview) {
            // Hands the current event-type filter on to the grid screen; returning true marks the
            // item as handled.
            startActivity(GridViewActivity.createIntent(getActivity(), 20, getEventTypeFilterManager().getEventTypeIds(), getEventTypeFilterManager().getEventFilterType()));

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (SponsorsCache.hasSponsors() && PreferencesFactory.getActiveAppPreferences().isLineupSponsorsEnabled()) {
            showNextSponsor();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // With no banner there is nothing to rotate.
        if (header == null) {
            return;
        }
        
        // Each time the page is hidden, the banner moves on, so the user sees a different sponsor
        // on return.
        if (!isVisibleToUser) {
            showNextSponsor();
        }
    }

    public void addHeader() {
        // Only one header is ever added; any later call returns here.
        if (getListView().getHeaderViewsCount() > 0) {
            return;
        }

        if (SponsorsCache.hasSponsors() && PreferencesFactory.getActiveAppPreferences().isLineupSponsorsEnabled()) {
            ListAdapter adapter = null;

            // Detach the current adapter while the header is added, then restore it.
            if (getListAdapter() != null) {
                // Before API 19, ListView accepts header views only before setAdapter, which is
                // why the adapter is detached.
                adapter = getListAdapter();
                setListAdapter(null);
            }

            header = LayoutInflater.from(getActivity()).inflate(R.layout.sponsor_banner, null);
            showNextSponsor();

            // Passing false for isSelectable keeps the banner from being clicked or selected like
            // a row.
            getListView().addHeaderView(header, null, false);

            if (adapter != null) {
                setListAdapter(adapter);
            }
        }
    }

    /**
     * Does nothing while no header was inflated, as when sponsors were turned on after the view was
     * built.
     */
    private void showNextSponsor() {
        // Guards against the cache being emptied since the header was built.
        if (!SponsorsCache.hasSponsors() || header == null) {
            return;
        }

        ImageView sponsorView = header.findViewById(R.id.sponsor_banner);
        // The banner's image view is filled through SponsorsCache.
        SponsorsCache.setupNextSponsor(sponsorView, getActivity());
    }

    public View getHeader() {
        return header;
    }

    /**
     * The header rows now in the list (the banner, unless a search removed it or it was never
     * added), so positions in the list can be shifted by this count to skip the banner.
     */
    public int getHeaderCount() {
        // Any number of headers counts as 1, matching the single banner that addHeader adds.
        if (getListView().getHeaderViewsCount() > 0) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public DataSet reload(DataSet d) {
        // A null set means nothing is loaded yet, so a fresh one is built with load.
        if (d == null) {
            d = load();
        }
        
        return d;
    }
    
    abstract public String getDataSetName();

    public void setEventTypeFilterManager(EventTypeFilteringManager eventTypeFilterManager){
        this.eventTypeFilterManager = eventTypeFilterManager;
    }

    public EventTypeFilteringManager getEventTypeFilterManager(){
        return eventTypeFilterManager;
    }

    @Override
    public void process(DataSet oldDataSet, Object extra) {
    }
}
