/*
 * Shows the festival lineup as an alphabetical, searchable list of artists, optionally filtered by
 * event type and topped by a sponsor banner header. onResume hands this fragment to ModelCore as
 * the loader for the lineup data set; load and reload build an ArtistDataSet, and onReady puts it
 * on screen and installs the search listener. Filter state comes either from per-event-type
 * preferences or from event type ids passed in the arguments, through EventTypeFilteringManager. A
 * separate FilterDataSetLoader, requested in onActivityCreated, fills mEventTypeDataSet and then
 * invalidates the options menu so onCreateOptionsMenu can build the filter spinner. load writes
 * filterSettings before shouldShowArtist reads it, so that order must be kept.
 */
package com.bridania.master.lineup.lineup;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.MenuItemCompat;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.bridania.master.R;
import com.bridania.master.adapter.ActionBarCheckedSpinnerAdapter;
import com.bridania.master.adapter.SeparatorAdapter;
import com.bridania.master.base.BaseListFragment;
import com.bridania.master.database.Database;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.lineup.artist.ArtistDetailActivity;
import com.bridania.master.lineup.artist.ArtistNameSeparatorFactory;
import com.bridania.master.lineup.sponsor.SponsorsCache;
import com.bridania.master.model.Artist;
import com.bridania.master.model.Event;
import com.bridania.master.model.EventType;
import com.bridania.master.model.FilterableType;
import com.bridania.master.model.ModelQueries;
import com.bridania.master.model.Sponsors;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.modelcore.dataset.DataSet;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.util.BundleChecker;
import com.bridania.master.view.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LineupFragment extends BaseListFragment implements DataSet.DataSetLoader {

    /**
     * Also the default key returned by getDataTag, under which the lineup data set is requested
     * from ModelCore.
     */
    private static final String TAG = "LineupFragment";
    protected LineupAdapter mLineupAdapter;
    protected static String mUrl;
    /**
     * The last set built by load; reloadList passes it to reload so it is reused while the filter
     * settings have not changed.
     */
    protected ArtistDataSet lineupCache;
    private View sponsorBannerView;
    private ImageView sponsorBanner;
    private Sponsors currentSponsor;
    /**
     * Stays null until FilterDataSetLoader.onReady sets it; while null, onCreateOptionsMenu adds
     * no spinner and onActivityCreated requests the event types.
     */
    protected EventTypeDataSetLoader.EventTypeDataSet mEventTypeDataSet;

    private LinearLayout emptyLayout;
    private ProgressBar progressBar;

    private SearchView searchView;

    private EventTypeFilteringManager filteringManager;

    protected boolean mHideFilterSpinner;
    /**
     * Maps each event type id to whether it is enabled; load rebuilds it before the artists are
     * filtered.
     */
    private Map<Long, Boolean> filterSettings = new HashMap<>();
    /**
     * Set after the first onReady, so a view created again later does not show the progress bar.
     */
    private boolean dataLoaded = false;
    private FilterDataSetLoader filterLoader;

    public static LineupFragment newInstance() {
        return new LineupFragment();
    }

    /**
     * onCreate reads these two argument keys back to set up filtering and spinner hiding.
     */
    public static LineupFragment newInstance(boolean hideFilterSpinner, long[] filterableTypeIds) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("hide_filter_spinner", hideFilterSpinner);
        bundle.putLongArray("event_type_filter_ids", filterableTypeIds);

        LineupFragment fragment = new LineupFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Holds the artists to show plus a copy of the filter settings they were chosen with, which
     * reload compares against the current settings.
     */
    public static class ArtistDataSet implements DataSet {
        public final List<Artist> artistList;
        public final Map<Long, Boolean> filterMap;

        public ArtistDataSet(){
            artistList = new ArrayList<>();
            filterMap = new HashMap<>();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An empty bundle keeps the lookups below working when no arguments were set; the id array
        // and type are then null.
        Bundle bundle = getArguments() != null ? getArguments() : new Bundle();
        long[] filterableTypeIds = bundle.getLongArray("event_type_filter_ids");
        String filterableType = bundle.getString("event_filter_type");

        filteringManager = new EventTypeFilteringManager(filterableTypeIds, filterableType);
        // The options menu, and so the filter spinner, is only offered when no filter ids were
        // passed in.
        setHasOptionsMenu(!filteringManager.isFiltering());

        mHideFilterSpinner = BundleChecker.getExtra("hide_filter_spinner", false, bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lineup_activity, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyLayout = (LinearLayout) view.findViewById(R.id.empty_layout);
        progressBar = (ProgressBar) view.findViewById(R.id.lineup_bar);
        searchView = (SearchView) view.findViewById(R.id.search_view);

        if (!dataLoaded) {
            progressBar.setVisibility(View.VISIBLE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Enable nested scrolling on the list
            getListView().setNestedScrollingEnabled(true);
        } else {
            /*
             * Give the list a bottom margin as tall as the search view once it has been laid out,
             * so the list can scroll past the search view.
             */
            ViewTreeObserver vto = searchView.getViewTreeObserver();
            // The listener waits for a layout pass in which the search view has a non-zero height,
            // then removes itself, so the margin is set only once.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver obs = view.getViewTreeObserver();
                    if (searchView.getHeight() != 0) {
                        // Before Jelly Bean only the older removeGlobalOnLayoutListener name
                        // exists.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            obs.removeGlobalOnLayoutListener(this);
                        } else {
                            obs.removeOnGlobalLayoutListener(this);
                        }
                        // Assumes the list view sits directly in a CoordinatorLayout; any other
                        // parent would make this cast fail.
                        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) getListView().getLayoutParams();
                        lp.bottomMargin = searchView.getHeight();
                        getListView().setLayoutParams(lp);
                    }
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        addSponsorBanner();
        // The event types are requested only while none have arrived; the loader is created once
        // and reused.
        if(mEventTypeDataSet == null) {
            if(filterLoader == null) {
                filterLoader = createFilterLoader();
            }
            filterLoader.requestDataSet();
        }
    }

    @Override
    public void process(DataSet data, Object object) {

    }

    /**
     * Overridable hook so a subclass can supply a loader configured with its own event type ids,
     * exclusion flag and tag.
     */
    protected FilterDataSetLoader createFilterLoader() {
        return new FilterDataSetLoader();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (sponsorBannerView == null) {
            // The banner may not have been created yet
            return;
        }

        // Cycle the sponsor when the fragment is no longer visible
        if (!isVisibleToUser) {
            updateSponsorBanner();
        }
    }

    /**
     * The header is added only when sponsors exist and are enabled in the preferences. The current
     * adapter is taken off and put back because ListView before KitKat rejects a header added
     * after an adapter is set. Each call inflates a new banner view and replaces
     * sponsorBannerView.
     */
    private void addSponsorBanner() {
        if (SponsorsCache.hasSponsors() && PreferencesFactory.getActiveAppPreferences().isLineupSponsorsEnabled()) {

            ListAdapter adapter = null;
            if (getListAdapter() != null) {
                adapter = getListAdapter();
                setListAdapter(null);
            }

            LayoutInflater inflater = LayoutInflater.from(getActivity());

            sponsorBannerView = inflater.inflate(R.layout.sponsor_banner, null);
            updateSponsorBanner();
            // Passing false makes the banner row unselectable, and it carries no artist id.
            getListView().addHeaderView(sponsorBannerView, null, false);

            if (adapter != null) {
                setListAdapter(adapter);
            }
        }
    }

    /**
     * Needs sponsorBannerView to be non-null; the callers check that, or call it right after
     * inflating.
     */
    private void updateSponsorBanner() {
        if (!SponsorsCache.hasSponsors()) {
            return;
        }
        ImageView banner = (ImageView) sponsorBannerView.findViewById(R.id.sponsor_banner);
        SponsorsCache.setupNextSponsor(banner, getActivity());
    }

    @Override
    public void onPause() {

        // The adapter is paused before the superclass, mirroring onResume, where it is resumed
        // after the superclass.
        if (mLineupAdapter != null) mLineupAdapter.onPause();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // This menu is only for lineups with filtering
        if(mEventTypeDataSet!= null && lineupHasFilters() && !mHideFilterSpinner && !PreferencesFactory.getActiveAppPreferences().isSpinnerDisabledInLineup()) {
            inflater.inflate(R.menu.spinner_menu, menu);
            MenuItem item = menu.findItem(R.id.menu_spinner);
            Spinner spinner = (Spinner) MenuItemCompat.getActionView(item);


            ViewUtils.setSpinnerColor(spinner, getResources());

            EventTypeSpinnerAdapter adapter = new EventTypeSpinnerAdapter(getActivity(), mEventTypeDataSet);
            ActionBarCheckedSpinnerAdapter.OnItemCheckedListener listener = new ActionBarCheckedSpinnerAdapter.OnItemCheckedListener() {
                @Override
                public void onChecked(int position, boolean isChecked) {
                    // The reload is posted to the main thread's queue, so it runs after the check
                    // callback returns; the search text is cleared because onReady will show the
                    // full filtered list again.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ModelCore.getCore().requestDataSet(getDataTag(), LineupFragment.this);
                            if (searchView != null) {
                                searchView.setQuery("", false);
                            }
                        }
                    });
                }
            };

            if (spinner != null) {
                spinner.setAdapter(adapter);
            }
            // The listener goes on the adapter even when the menu item gives no spinner.
            adapter.setOnItemCheckedListener(listener);
        }
    }

    /**
     * Key passed to ModelCore.requestDataSet for the lineup; a subclass can return its own key.
     */
    protected String getDataTag() { return TAG; }

    @Override
    public void onResume() {
        super.onResume();
        // Used to set up the sponsor banner
        if (SponsorsCache.hasSponsors() && PreferencesFactory.getActiveAppPreferences().isLineupSponsorsEnabled()) {
            // Looks up the banner image through the fragment's view, which holds it once
            // addSponsorBanner has added the header.
            sponsorBanner = (ImageView) getView().findViewById(R.id.sponsor_banner);
            if(sponsorBanner != null){
                currentSponsor = SponsorsCache.setupNextSponsor(sponsorBanner, getActivity());
            }
        }

        // The adapter paused in onPause resumes here; onReady resumes the first one it makes.
        if (mLineupAdapter != null) mLineupAdapter.onResume();

        // Requested on every resume; reload only rebuilds the set when the filter settings have
        // changed since the last load.
        ModelCore.getCore().requestDataSet(getDataTag(), this);

        if (searchView != null) {
            searchView.setQuery("", false);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Rows with no artist behind them, such as the sponsor header, report an id of -1 and open
        // nothing.
        if(id == -1) { return; }

        // The active filter ids and type go along so the detail screen filters the artist's events
        // the same way.
        Intent intent = ArtistDetailActivity.createArtistIntent(
                getActivity(),
                id,
                filteringManager.getEventTypeIds(),
                filteringManager.getEventFilterType()
        );

        startActivity(intent);
    }

    /**
     * Calls reload directly rather than through ModelCore, so a full load runs on the calling
     * thread; it needs mLineupAdapter, which onReady creates.
     */
    public void reloadList() {
        ArtistDataSet data = (ArtistDataSet) reload(lineupCache);
        mLineupAdapter.setData(data.artistList);
        mLineupAdapter.notifyDataSetChanged();
    }

    /**
     * filterSettings is refreshed first because shouldShowArtist reads it for each artist. An
     * artist whose model fails to load is skipped instead of ending the load. The result is stored
     * in lineupCache for reloadList.
     */
    @Override
    public DataSet load() {
        final ArtistDataSet lineupData = new ArtistDataSet();
        Database db = DatabaseFactory.getAppDatabase();
        ModelCore modelCore = ModelCore.getCore();

        filterSettings = getFilterSettings();

        List<Long> artistIds = ModelQueries.getLineupArtists(db);

        for (Long id : artistIds) {
            try {
                Artist artist = (Artist) modelCore.requestModel(Model.ModelType.ARTIST, id);
                if (shouldShowArtist(artist)){
                    lineupData.artistList.add(artist);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Keeps a copy of the settings this set was built with, for the comparison in reload.
        lineupData.filterMap.putAll(filterSettings);
        sortLoadedData(lineupData.artistList);
        lineupCache = lineupData;
        return lineupData;
    }

    /**
     * Sorts by name without case, ignoring a leading "the ", with nameless artists last. For
     * example "The Kinks" compares as "kinks" and comes after "Blur". "The Band" and "Band"
     * compare equal and keep their order, since Collections.sort is stable.
     */
    public void sortLoadedData(List<Artist> artistList){
        Collections.sort(artistList, new Comparator<Artist>() {
            @Override
            public int compare(Artist artist1, Artist artist2) {
                String name1 = artist1.getName();
                String name2 = artist2.getName();

                if (name1 == null && name2 == null) {
                    return 0;
                } else if (name1 == null) {
                    return 1;
                } else if (name2 == null) {
                    return -1;
                } else {
                    String n1 = name1;
                    String n2 = name2;

                    if (name1.toLowerCase().startsWith("the ")) {
                        n1 = n1.substring(4);
                    }

                    if (name2.toLowerCase().startsWith("the ")) {
                        n2 = n2.substring(4);
                    }

                    return n1.toLowerCase().compareTo(n2.toLowerCase());
                }
            }
        });
    }

    /**
     * Returns a new map with an entry for every event type in the database: the saved preference
     * when no ids were passed in, otherwise whether the type is among the passed ids.
     */
    public Map<Long, Boolean> getFilterSettings() {
        List<Long> eventTypeIds = ModelQueries.getEventTypes(DatabaseFactory.getAppDatabase());
        Map<Long, Boolean> settings = new HashMap<>();

        for (Long id : eventTypeIds) {
            if (!filteringManager.isFiltering())
                settings.put(id, PreferencesFactory.getEventPreferences().isFilterOn(id));
            else
                settings.put(id, filteringManager.isEventTypeIncluded(id));
        }
        return settings;
    }

    @Override
    public DataSet reload(DataSet dataSet) {
        ArtistDataSet artistDataSet = (ArtistDataSet) dataSet;
        // A missing set, missing parts or a change in any filter value leads to a full load; for
        // example, switching type 2 from off to on makes the maps unequal.
        if(artistDataSet == null || artistDataSet.artistList == null || artistDataSet.filterMap == null || !artistDataSet.filterMap.equals(getFilterSettings())) {
            return load();
        } else {
            return dataSet;
        }
    }

    /**
     * With settings {1: off, 2: on}, an artist whose events have types 1 and 3 is hidden, because
     * type 1 is off and type 3 has no entry. An empty settings map counts as all filters off, so
     * every artist shows. Artists with no events are hidden once any filter is on, and events that
     * fail to load are skipped.
     */
    protected boolean shouldShowArtist(Artist artist){
        Database db = DatabaseFactory.getAppDatabase();

        // Artists are shown only if one of their events has an enabled event type,
        // unless every filter is off.
        boolean allFiltersOff = true;
        for (Boolean val : filterSettings.values()) {
            if (val) {
                allFiltersOff = false;
                break;
            }
        }
        if (allFiltersOff) { return true; } // Show all artists if no filter is on.

        List<Long> bandEventIds =
                ModelQueries.getArtistEvents(db, artist.getId());

        if(bandEventIds.isEmpty()) {
            return false;
        } else {
            for(Long id : bandEventIds) {
                Event event = null;
                try {
                    event = (Event) ModelCore.getCore().requestModel(Model.ModelType.EVENT, id);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                long eventTypeId = event.getEventTypeId();

                Boolean filterForThisEventType = filterSettings.get(eventTypeId);
                if(filterForThisEventType != null && filterForThisEventType){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Counts the event types in the database; with only one there is nothing to choose between, so
     * no spinner is shown.
     */
    public boolean lineupHasFilters() {
        int filterCount = 0;

        Database db = DatabaseFactory.getAppDatabase();

        filterCount = ModelQueries.getEventTypes(db).size();

        return filterCount > 1;
    }

    @Override
    public void onReady(DataSet data) {
        // Skips the result once the fragment is detached from its activity, since the views and
        // the activity are needed below.
        if(getActivity() == null || data == null) { return; }
        progressBar.setVisibility(View.GONE);
        dataLoaded = true;
        final ArtistDataSet lineupData = (ArtistDataSet) data;

        // The search view only becomes visible once there is at least one artist to search.
        if(lineupData.artistList.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            searchView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }

        // The first result creates, resumes and wraps the adapter with name separators; later
        // results only swap its data.
        if (mLineupAdapter == null && lineupData.artistList != null) {
            mLineupAdapter = new LineupAdapter(getActivity(), lineupData.artistList);
            mLineupAdapter.onResume();

            setListAdapter(getLineupSeparatorAdapter(mLineupAdapter));

        } else if (lineupData.artistList != null){
            mLineupAdapter.setData(lineupData.artistList);
        }

        mLineupAdapter.notifyDataSetChanged();


        // Both listeners are set again on each onReady, so the search works over the artists of
        // the latest result.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expand the search view when it is clicked
                searchView.onActionViewExpanded();
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String queryString) {

                // A non-empty query removes the banner header, and clearing the query adds a newly
                // inflated banner through addSponsorBanner.
                if(sponsorBannerView != null && getListView().getHeaderViewsCount() > 0) {
                    if(!queryString.isEmpty()) {
                        getListView().removeHeaderView(sponsorBannerView);
                    }
                }

                if(sponsorBannerView != null && getListView().getHeaderViewsCount() == 0) {
                    if(queryString.isEmpty()) {
                        addSponsorBanner();
                    }
                }

                // Matching is a case-insensitive substring test on the name, always over the full
                // loaded list and not the current results; for example "fire" matches "Arcade
                // Fire".
                List<Artist> searchResult = new ArrayList<>();
                for(Artist artist : lineupData.artistList) {
                    if(artist.getName() != null && artist.getName().toLowerCase().contains(queryString.toLowerCase())) {
                        searchResult.add(artist);
                    }
                }

                // Builds the adapter the same way getLineupSeparatorAdapter does, in case no
                // adapter exists yet.
                if(mLineupAdapter == null){
                    mLineupAdapter = new LineupAdapter(getActivity(), searchResult);
                    mLineupAdapter.onResume();
                    List<SeparatorAdapter.LabelFactory<Artist>> labelFactory = new ArrayList<>();
                    labelFactory.add(new ArtistNameSeparatorFactory(getActivity()));
                    setListAdapter(new SeparatorAdapter<>(mLineupAdapter, labelFactory));
                } else {
                    mLineupAdapter.setData(searchResult);
                }

                mLineupAdapter.notifyDataSetChanged();
                // The empty view stays hidden while searching, even when nothing matches.
                emptyLayout.setVisibility(View.GONE);
                return false;
            }
        });
    }

    /**
     * Wraps the lineup adapter so separator rows are labelled by ArtistNameSeparatorFactory.
     */
    public SeparatorAdapter<Artist> getLineupSeparatorAdapter(LineupAdapter lineupAdapter) {
        List<SeparatorAdapter.LabelFactory<Artist>> labelFactory = new ArrayList<>();
        labelFactory.add(new ArtistNameSeparatorFactory(getActivity()));
        return new SeparatorAdapter<>(lineupAdapter, labelFactory);
    }

    /**
     * Builds the list of event types offered by the filter spinner: only types with at least one
     * artist, limited to or excluding eventTypeIds when that list is given, and sorted by name.
     * With the no-argument constructor the list is null, so every type with artists is kept.
     */
    protected class FilterDataSetLoader extends EventTypeDataSetLoader {
        private List<Long> eventTypeIds = null;
        private boolean excludeListed = false;
        private String filterTag;

        public FilterDataSetLoader(List<Long> eventTypeIds , boolean excludeListed, String filterTag) {
            this.eventTypeIds = eventTypeIds;
            this.excludeListed = excludeListed;
            this.filterTag = filterTag;
        }

        public FilterDataSetLoader(){
        }

        @Override
        public void requestDataSet() {
            // The tag is added to the key so loaders set up with different tags request separate
            // data sets.
            ModelCore.getCore().requestDataSet("EventTypes" + filterTag, this);
        }

        @Override
        public DataSet load() {
            EventTypeDataSetLoader.EventTypeDataSet filterDataSet = new EventTypeDataSetLoader.EventTypeDataSet();
            Database db = DatabaseFactory.getAppDatabase();
            ModelCore modelCore = ModelCore.getCore();

            List<Long> filterIds = ModelQueries.getEventTypes(db);
            for(Long filterId : filterIds) {
                EventType filterableType;
                try {
                    filterableType = (EventType) modelCore.requestModel(Model.ModelType.EVENT_TYPE, filterId);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                List<Long> artists = ModelQueries.getArtistsFromEventType(db, filterId);
                // Event types without any artists are left out. excludeListed chooses whether the
                // listed ids are the only ones kept or the ones dropped.
                if(artists.size() > 0){
                    if(eventTypeIds != null){
                        if(excludeListed){
                            if(!eventTypeIds.contains(filterableType.getId())){
                                filterDataSet.filterableTypes.add(filterableType);
                            }
                        } else {
                            if(eventTypeIds.contains(filterableType.getId())) {
                                filterDataSet.filterableTypes.add(filterableType);
                            }
                        }
                    } else {
                        filterDataSet.filterableTypes.add(filterableType);
                    }
                }
            }
            Collections.sort(filterDataSet.filterableTypes, new Comparator<FilterableType>() {
                @Override
                public int compare(FilterableType lhs, FilterableType rhs) {
                    // Names are lowercased with Locale.US so the order does not depend on the
                    // device language.
                    return lhs.getName().toLowerCase(Locale.US)
                            .compareTo(rhs.getName().toLowerCase(Locale.US));
                }
            });
            // The set is also kept in the inherited mFilterDataSet field.
            mFilterDataSet = filterDataSet;
            return filterDataSet;
        }


        @Override
        public void onReady(DataSet data) {
            if (getActivity() == null) return;
            // Stores the types in the fragment and rebuilds the options menu, so
            // onCreateOptionsMenu now sees a non-null set and can add the spinner.
            mEventTypeDataSet = (EventTypeDataSetLoader.EventTypeDataSet) data;
            getActivity().supportInvalidateOptionsMenu();
        }
    }

}
