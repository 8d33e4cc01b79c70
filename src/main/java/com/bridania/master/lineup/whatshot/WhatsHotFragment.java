/*
 * Shows a ranked list of lineup artists or events in one of three modes chosen from an action-bar
 * spinner: lineup artists by like count, the user's liked artists, or events by how often they are
 * scheduled. Each tab handler sets currentTab and asks ModelCore for a data set, passing this
 * fragment as the loader. load builds the matching WhatsHotData from the app and user databases,
 * and onReady hands it to one WhatsHotAdapter, which delegates row count, row binding and click
 * intents to it. A static EventTypeFilteringManager, built from the fragment arguments, is shared
 * by the three data builders to drop items by event type. When sponsors exist and are enabled, a
 * sponsor banner is the first list row as a non-selectable header, so click positions shift by
 * one.
 */
package com.bridania.master.lineup.whatshot;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bridania.master.R;
import com.bridania.master.adapter.ActionBarArraySpinnerAdapter;
import com.bridania.master.analytics.AnalyticsManagerVersion4;
import com.bridania.master.base.BaseListFragment;
import com.bridania.master.database.Database;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.lineup.artist.ArtistDetailActivity;
import com.bridania.master.lineup.lineup.EventTypeFilteringManager;
import com.bridania.master.lineup.sponsor.SponsorsCache;
import com.bridania.master.model.Artist;
import com.bridania.master.model.Event;
import com.bridania.master.model.EventAlert;
import com.bridania.master.model.ModelQueries;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.modelcore.dataset.DataSet;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.userdb.ArtistLike;
import com.bridania.master.userdb.ScheduledEvent;
import com.bridania.master.util.ImageLoader;
import com.bridania.master.view.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WhatsHotFragment extends BaseListFragment implements DataSet.DataSetLoader {

    private static final String TAG = WhatsHotFragment.class.getSimpleName();
    /**
     * Static so the static nested data classes can read it in create and getIntent; it is replaced
     * in each onViewCreated from the arguments, and the data builders need it set before
     * requestData runs.
     */
    private static EventTypeFilteringManager filteringManager;
    /**
     * Created on the first onReady and kept afterwards; later results swap its data instead of
     * making a new adapter, and onResume treats non-null as a sign that one load has finished.
     */
    private WhatsHotAdapter adapter;

    private ProgressBar progressBar;
    /**
     * Null until the first tab handler runs; it picks which data set load builds, so it must be
     * set before each requestData call.
     */
    private LineupWhatsHotTab currentTab;

    /**
     * Made visible as soon as the My Likes tab is chosen, and hidden by the other two tabs.
     */
    private View noLikesView;
    private View nothingHereView;

    /**
     * Set by onReady and kept across view re-creation, so a rebuilt view does not show the
     * progress bar again for data already loaded.
     */
    private boolean dataLoaded = false;

    /**
     * Inflated without a parent in onViewCreated and reused as the list header; it is null before
     * the first view exists, which setUserVisibleHint checks.
     */
    private View sponsorBanner;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the tab spinner is added to the action
        // bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.whats_hot_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        sponsorBanner = LayoutInflater.from(getActivity()).inflate(R.layout.sponsor_banner, null);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        if (!dataLoaded) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // The adapter is taken off and put back around addHeader, so the header is added while the
        // list has no adapter and the same adapter instance is then restored.
        if (SponsorsCache.hasSponsors() &&
                PreferencesFactory.getActiveAppPreferences().isLineupSponsorsEnabled()) {
            ListAdapter listAdapter = null;
            if (getListAdapter() != null) {
                listAdapter = getListAdapter();
                setListAdapter(null);
            }

            addHeader();

            if (listAdapter != null) {
                setListAdapter(listAdapter);
            }
        }

        // getArguments must be non-null and carry these two keys; the manager built here is what
        // the data builders use to keep or drop items by event type.
        long[] eventTypeIds = getArguments().getLongArray("event_type_filter_ids");
        String eventFilterType = getArguments().getString("event_filter_type");
        filteringManager = new EventTypeFilteringManager(eventTypeIds, eventFilterType);

        nothingHereView = view.findViewById(R.id.whats_hot_nothing_here);
        nothingHereView.setBackgroundResource(R.color.white);

        noLikesView = view.findViewById(R.id.whats_hot_no_likes);
        noLikesView.setBackgroundResource(R.color.white);

        // currentTab starts null, so the first call always switches to MostLiked and loads; when
        // the view is rebuilt with MostLiked already current, the call does nothing.
        onClickMostLiked();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // addHeader returns at once when a header already exists, so calling it here as well as in
        // onViewCreated never adds a second banner.
        addHeader();
        inflater.inflate(R.menu.spinner_menu, menu);

        Spinner spinner = (Spinner) MenuItemCompat.getActionView(menu.findItem(R.id.menu_spinner));
        ViewUtils.setSpinnerColor(spinner, getResources());

        String[] entries = getResources().getStringArray(R.array.whats_hot_entries);
        // Each entry of the values array names an id resource; getResourceId turns it into the int
        // id the spinner adapter reports for that entry, with 0 for an entry that has none.
        TypedArray values = getResources().obtainTypedArray(R.array.whats_hot_values);
        int[] ids = new int[values.length()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = values.getResourceId(i, 0);
        }
        // A TypedArray must be recycled after use; ids already holds the copied values, so the
        // array is no longer needed.
        values.recycle();

        ActionBarArraySpinnerAdapter spinnerAdapter = new ActionBarArraySpinnerAdapter(
                entries,
                ids);
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The row id is compared against the three tab ids; each handler ignores a pick of
                // the tab already shown, so the selection a Spinner reports when it is first laid
                // out does not reload the same data.
                if (id == R.id.whats_hot_most_liked) {
                    onClickMostLiked();
                } else if (id == R.id.whats_hot_my_likes) {
                    onClickMyLikes();
                } else if (id == R.id.whats_hot_most_scheduled) {
                    onClickMostScheduled();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * The tag is not used; the intent is started directly from this fragment.
     */
    public void startActivityInTab(String tag, Intent intent) {
        startActivity(intent);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Rows from WhatsHotAdapter all report id 0, while a ListView header row reports -1, so
        // this return skips clicks on the sponsor banner.
        if (id == -1) {
            return;
        }

        // the sponsor header occupies the first list position
        int index = position;
        // Example: with the banner shown, a tap on list position 3 maps to data row 2. This
        // condition must match the one under which addHeader added the banner.
        if (SponsorsCache.hasSponsors() &&
                PreferencesFactory.getActiveAppPreferences().isLineupSponsorsEnabled()) {
            index--;
        }

        final Intent intent = adapter.getIntent(index);
        // MostScheduledData returns null when its event can no longer be loaded; in that case
        // nothing opens.
        if (intent != null) {
            startActivityInTab("ArtistDetailActivity" + position, intent);
        }
    }

    /**
     * The three handlers follow the same order: show the progress bar, set the empty views, switch
     * currentTab, request data, then report the screen to analytics.
     */
    public void onClickMostLiked() {
        if (currentTab != LineupWhatsHotTab.MostLiked) {
            progressBar.setVisibility(View.VISIBLE);
            nothingHereView.setVisibility(View.GONE);
            noLikesView.setVisibility(View.GONE);
            currentTab = LineupWhatsHotTab.MostLiked;
            requestData();
            AnalyticsManagerVersion4.trackScreenView(getActivity(), getResources().getString(R.string.analytics_screen_most_liked));
        }
    }

    public void onClickMyLikes() {
        if (currentTab != LineupWhatsHotTab.MyLikes) {
            progressBar.setVisibility(View.VISIBLE);
            nothingHereView.setVisibility(View.GONE);
            // Unlike the other tabs, the no-likes view is shown right away here, and onReady never
            // shows nothingHereView for this tab.
            noLikesView.setVisibility(View.VISIBLE);
            currentTab = LineupWhatsHotTab.MyLikes;
            requestData();
            AnalyticsManagerVersion4.trackScreenView(getActivity(), getResources().getString(R.string.analytics_screen_my_likes));
        }
    }

    public void onClickMostScheduled() {
        if (currentTab != LineupWhatsHotTab.MostScheduled) {
            progressBar.setVisibility(View.VISIBLE);
            // Here currentTab is set before the empty views are hidden; only its position before
            // requestData matters for load.
            currentTab = LineupWhatsHotTab.MostScheduled;
            nothingHereView.setVisibility(View.GONE);
            noLikesView.setVisibility(View.GONE);
            requestData();
            AnalyticsManagerVersion4.trackScreenView(getActivity(), getResources().getString(R.string.analytics_screen_most_scheduled));
        }
    }

    private void requestData() {
        // The fragment is passed as the DataSet.DataSetLoader, so load or reload builds the data
        // for currentTab and onReady receives the result.
        ModelCore.getCore().requestDataSet("NameDoesn'tMattter.WeAlwaysReload", this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A non-null adapter means a load has already finished; the current tab is rebuilt from
        // the databases each time the fragment resumes.
        if (adapter != null) {
            requestData();
            adapter.notifyDataSetChanged();
        }

        if (SponsorsCache.hasSponsors() &&
                PreferencesFactory.getActiveAppPreferences().isLineupSponsorsEnabled()) {
            // Each resume asks SponsorsCache to set up the next sponsor in the banner image.
            updateSponsorBanner();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // This can be called before onViewCreated has inflated the banner; then there is nothing
        // to update.
        if (sponsorBanner == null) {
            return;
        }

        // The banner is changed only when the page becomes hidden, so the next image is in place
        // before the page is seen again.
        if (!isVisibleToUser) {
            if (SponsorsCache.hasSponsors() &&
                    PreferencesFactory.getActiveAppPreferences().isLineupSponsorsEnabled()) {
                updateSponsorBanner();
            }
        }
    }

    public void addHeader() {

        // At most one banner is added, even though both onViewCreated and onCreateOptionsMenu call
        // this method.
        if (getListView().getHeaderViewsCount() > 0) {
            return;
        }

        if (SponsorsCache.hasSponsors() &&
                PreferencesFactory.getActiveAppPreferences().isLineupSponsorsEnabled()) {
            ListAdapter listAdapter = null;
            if (getListAdapter() != null) {
                listAdapter = getListAdapter();
                setListAdapter(null);
            }

            updateSponsorBanner();

            // Passing false for isSelectable keeps the banner from being selected as a list item;
            // it still takes list position 0, which onListItemClick allows for.
            getListView().addHeaderView(sponsorBanner, null, false);

            if (listAdapter != null) {
                setListAdapter(listAdapter);
            }
        }
    }

    private void updateSponsorBanner() {
        // setupNextSponsor is only reached when sponsors exist, whatever the caller checked
        // beforehand.
        if (!SponsorsCache.hasSponsors()) {
            return;
        }
        SponsorsCache.setupNextSponsor(((ImageView) sponsorBanner.findViewById(R.id.sponsor_banner)), getActivity());
    }

    /**
     * Holds the four child views of one lineup_list_item row so recycled rows skip findViewById;
     * WhatsHotAdapter.getView stores it as the row's tag and each data class's bindView fills it.
     */
    private static final class ViewHolder {
        public final ImageView image;
        public final TextView name;
        public final TextView likes;
        public final ImageView alertToggle;

        public ViewHolder(View view) {
            image = (ImageView) view.findViewById(R.id.lineup_list_item_image);
            name = (TextView) view.findViewById(R.id.lineup_list_item_name);
            likes = (TextView) view.findViewById(R.id.lineup_list_item_likes);
            alertToggle = (ImageView) view.findViewById(R.id.lineup_list_item_alert_toggle);
        }
    }

    /**
     * Builds the Most Liked list: every lineup artist that loads, optionally filtered by event
     * type, sorted by like count with the highest first.
     */
    private static final class MostLikedData implements WhatsHotData {

        private final List<Artist> artists = new ArrayList<>();
        /**
         * Each kept artist's loaded events, keyed by artist id; filled in create alongside
         * artists.
         */
        private final Map<Long, List<Event>> eventsByArtistId = new HashMap<>();
        /**
         * Application context, or null when the fragment had no activity at load time; bindView
         * and getIntent use it for resources and intents.
         */
        private final Context context;

        private String likeLabel;
        private String likesLabel;

        private MostLikedData(Context context) {
            if (context != null) {
                this.context = context.getApplicationContext();
            } else {
                this.context = null;
            }
        }

        /**
         * Synchronized on the class, so two Most Liked builds never overlap; each call returns a
         * new object, and artists or events that fail to load are skipped.
         */
        public static synchronized MostLikedData create(Context context) {

            MostLikedData data = new MostLikedData(context);

            Database appDatabase = DatabaseFactory.getAppDatabase();
            ModelCore core = ModelCore.getCore();
            for (long artistId : ModelQueries.getLineupArtists(appDatabase)) {
                Artist artist = null;

                try {
                    artist = (Artist) core.requestModel(Model.ModelType.ARTIST,
                            artistId);
                } catch (Exception e) {
                    e.printStackTrace();
                    // An artist that cannot be loaded is left out of the list.
                    continue;
                }

                boolean hasIncludedEvent = false;
                List<Event> allEvents = new ArrayList<>();
                for (long eventId : ModelQueries.getArtistEvents(appDatabase, artistId)) {

                    Event event = null;
                    try {
                        event = (Event) core.requestModel(Model.ModelType.EVENT, eventId);
                        allEvents.add(event);

                        // The flag is set once any loaded event has an included type.
                        hasIncludedEvent |= filteringManager.isEventTypeIncluded(event.getEventTypeId());
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                }

                // With no filter active every loaded artist is kept, even one with no events; when
                // filtering, an artist needs at least one included event, and all its loaded
                // events are still stored, excluded ones too.
                if (filteringManager.isFiltering() && !hasIncludedEvent) {
                    continue;
                }

                data.artists.add(artist);
                data.eventsByArtistId.put(artistId, allEvents);
            }

            Collections.sort(data.artists, new Comparator<Artist>() {
                @Override
                public int compare(final Artist o1, final Artist o2) {
                    // Descending by likes: for artists with 10 and 25 likes the result is 25 - 10
                    // = 15, positive, so the artist with 25 comes first.
                    return (int) (o2.getLikes() - o1.getLikes());
                }
            });

            return data;
        }

        @Override
        public int getCount() {
            return this.artists.size();
        }

        @Override
        public Intent getIntent(int position) {
            final Artist artist = artists.get(position);

            Intent intent = ArtistDetailActivity.createArtistIntent(context, artist.getId(),
                    filteringManager.getEventTypeIds(), filteringManager.getEventFilterType());
            return intent;
        }

        @Override
        public void bindView(int position, ViewHolder holder) {

            final Artist artist = artists.get(position);

            // Rank numbers are one-based: position 0 shows as "1. " followed by the name.
            holder.name.setText((position + 1) + ". " + artist.getName());

            // lineup list item name text color
            holder.name.setTextColor(artist.isScheduled() ?
                context.getResources().getColor(R.color.lineup_list_item_scheduled) :
                context.getResources().getColor(R.color.lineup_list_item_not_scheduled)
            );

            // The singular label is used only for exactly one like: 1 gives "1 " plus like_label,
            // while 0 or 2 use likes_label.
            long likes = artist.getLikes();
            likeLabel = context.getString(R.string.like_label);
            likesLabel = context.getString(R.string.likes_label);
            // Whether the current user liked this artist sets the color of the count, separately
            // from the total shown.
            ArtistLike like = new ArtistLike(artist.getId());

            // lineup list item likes text
            holder.likes.setText(likes + " " + (likes == 1 ? likeLabel : likesLabel));
            holder.likes.setTextColor(like.isLiked() ?
                context.getResources().getColor(R.color.lineup_list_item_liked) :
                context.getResources().getColor(R.color.lineup_list_item_not_liked)
            );

            // Likes are hidden when the app preference turns them off; a row whose likes view is
            // already invisible also stays invisible here.
            if (!PreferencesFactory.getActiveAppPreferences().hasLikesEnabled() ||
                    holder.likes.getVisibility() == View.INVISIBLE) {
                holder.likes.setVisibility(View.INVISIBLE);
            } else {
                holder.likes.setVisibility(View.VISIBLE);
            }

            // Reset to GONE first because rows are recycled; it becomes visible only when an
            // EventAlert is found for this artist's id.
            holder.alertToggle.setVisibility(View.GONE);
            EventAlert alert = EventAlert.getEventAlertFromId(artist.getId());
            if (alert != null) {
                holder.alertToggle.setVisibility(View.VISIBLE);
            }

            // lineup list item image
            ImageLoader.loadImageWithPlaceholder(holder.image.getContext(),
                    artist.getListViewImageUrl(), holder.image,
                    R.drawable.list_view_default_ic);
        }
    }

    /**
     * Builds the My Likes list from the artists liked in the user database, with the same
     * event-type filter and like-count sort as MostLikedData. Unlike that class, create is not
     * synchronized and artist load failures are skipped without a stack trace.
     */
    private static final class MyLikesData implements WhatsHotData {

        private List<Artist> artists = new ArrayList<>();
        private Map<Long, List<Event>> eventsByArtistId = new HashMap<>();
        private Context context;

        private String likeLabel;
        private String likesLabel;

        private MyLikesData(Context context) {
            // As in MostLikedData, the Context is null when the fragment has left its activity.
            this.context = context != null ? context.getApplicationContext() : null;
        }

        public static MyLikesData create(Context context) {
            MyLikesData data = new MyLikesData(context);

            Database appDatabase = DatabaseFactory.getAppDatabase();
            Database userDatabase = DatabaseFactory.getUserDatabase();
            ModelCore core = ModelCore.getCore();
            // Artist ids come from the user database, while each artist's events are read from the
            // app database below.
            for (long artistId : ArtistLike.getLikedArtists(userDatabase)) {
                Artist artist = null;

                try {
                    artist = (Artist) core.requestModel(Model.ModelType.ARTIST,
                            artistId);
                } catch (Exception e) {
                    continue;
                }

                boolean hasIncludedEvent = false;
                List<Event> showingEvents = new ArrayList<>();
                for (long eventId : ModelQueries.getArtistEvents(appDatabase, artistId)) {

                    Event event = null;
                    try {
                        event = (Event) core.requestModel(Model.ModelType.EVENT, eventId);
                        showingEvents.add(event);

                        // As in MostLikedData, any event with an included type sets the flag.
                        hasIncludedEvent |= filteringManager.isEventTypeIncluded(event.getEventTypeId());
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                }

                // Same rule as MostLikedData: with a filter active, an artist needs at least one
                // event of an included type to be listed.
                if (filteringManager.isFiltering() && !hasIncludedEvent) {
                    continue;
                }

                data.artists.add(artist);
                data.eventsByArtistId.put(artistId, showingEvents);
            }

            // Same descending order by total likes as MostLikedData; the user's own like only
            // changes the color in bindView.
            Collections.sort(data.artists, new Comparator<Artist>() {
                @Override
                public int compare(final Artist o1, final Artist o2) {
                    return (int) (o2.getLikes() - o1.getLikes());
                }
            });

            return data;
        }

        @Override
        public int getCount() {
            return this.artists.size();
        }

        @Override
        public Intent getIntent(int position) {
            final Artist artist = artists.get(position);

            Intent intent = ArtistDetailActivity.createArtistIntent(context, artist.getId(),
                    filteringManager.getEventTypeIds(), filteringManager.getEventFilterType());
            return intent;
        }

        @Override
        public void bindView(int position, ViewHolder holder) {

            final Artist artist = artists.get(position);

            // Rendering matches MostLikedData.bindView step for step: one-based rank, like-count
            // label and color, the likes preference, the alert icon and the image.
            holder.name.setText((position + 1) + ". " + artist.getName());

            // lineup list item name text color
            holder.name.setTextColor(artist.isScheduled() ?
            context.getResources().getColor(R.color.lineup_list_item_scheduled) :
            context.getResources().getColor(R.color.lineup_list_item_not_scheduled)
            );

            long likes = artist.getLikes();
            likeLabel = context.getString(R.string.like_label);
            likesLabel = context.getString(R.string.likes_label);
            ArtistLike like = new ArtistLike(artist.getId());

            // lineup list item likes text
            holder.likes.setText(likes + " " + (likes == 1 ? likeLabel : likesLabel));
            holder.likes.setTextColor(like.isLiked() ?
                    context.getResources().getColor(R.color.lineup_list_item_liked) :
                    context.getResources().getColor(R.color.lineup_list_item_not_liked)
            );
            if (!PreferencesFactory.getActiveAppPreferences().hasLikesEnabled() ||
                    holder.likes.getVisibility() == View.INVISIBLE) {
                holder.likes.setVisibility(View.INVISIBLE);
            } else {
                holder.likes.setVisibility(View.VISIBLE);
            }

            holder.alertToggle.setVisibility(View.GONE);
            EventAlert alert = EventAlert.getEventAlertFromId(artist.getId());
            if (alert != null) {
                holder.alertToggle.setVisibility(View.VISIBLE);
            }

            // lineup list item image
            ImageLoader.loadImageWithPlaceholder(holder.image.getContext(),
                    artist.getListViewImageUrl(), holder.image,
                    R.drawable.list_view_default_ic);
        }
    }

    /**
     * Builds the Most Scheduled list: one row per event rather than per artist, sorted by
     * scheduled() with the highest first.
     */
    private static final class MostScheduledData implements WhatsHotData {

        public List<Event> events = new ArrayList<Event>();

        /**
         * Artist per artist id, so bindView can find the name and image of each event's artist;
         * several events of one artist share one entry.
         */
        public Map<Long, Artist> artistsById = new HashMap<Long, Artist>();
        private Context context;

        private String scheduledLabel;

        private MostScheduledData(Context context) {
            this.context = context != null ? context.getApplicationContext() : null;
        }

        public static MostScheduledData create(Context context) {
            MostScheduledData data = new MostScheduledData(context);

            Database appDatabase = DatabaseFactory.getAppDatabase();
            ModelCore core = ModelCore.getCore();
            // Both the event and its artist must load; if either request throws, the event is
            // dropped without a message.
            for (long eventId : ModelQueries.getAllEvents(appDatabase)) {
                try {
                    Event event = (Event) core.requestModel(Model.ModelType.EVENT, eventId);
                    Artist artist = (Artist) core.requestModel(Model.ModelType.ARTIST, event.getArtistId());
                    // Without an active filter every loaded event is kept; with one, only events
                    // whose own type is included.
                    if (!filteringManager.isFiltering() || filteringManager.isEventTypeIncluded(event.getEventTypeId())) {
                        data.events.add(event);
                        data.artistsById.put(artist.getId(), artist);
                    }
                } catch (Exception e) {
                    // events that fail to load are skipped
                }
            }

            Collections.sort(data.events, new Comparator<Event>() {
                @Override
                public int compare(final Event o1, final Event o2) {
                    // Example: counts of 4 and 9 give 9 - 4 = 5, so the event scheduled 9 times
                    // comes before the one scheduled 4 times.
                    return (int) (o2.scheduled() - o1.scheduled());
                }
            });

            return data;
        }

        @Override
        public int getCount() {
            return this.events.size();
        }

        @Override
        public Intent getIntent(int position) {
            final long eventId = events.get(position).getId();
            final long artistId;
            try {
                // The event is requested again from ModelCore to get its artist id; if that fails
                // the method returns null and the click is ignored.
                artistId = ((Event) ModelCore.getCore().requestModel(Model.ModelType.EVENT, eventId)).getArtistId();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            // Unlike the artist lists, the intent carries the event id as well as the artist id.
            Intent intent = ArtistDetailActivity.createEventIntent(context, artistId, eventId, filteringManager.getEventTypeIds(), filteringManager.getEventFilterType());
            return intent;
        }

        @Override
        public void bindView(int position, ViewHolder holder) {

            final Event event = events.get(position);
            // Every kept event has its artist in artistsById, since create adds both together.
            final Artist artist = artistsById.get(event.getArtistId());

            holder.name.setText((position + 1) + ". " + artist.getName());

            // lineup list item name text color
            ScheduledEvent scheduledEvent = new ScheduledEvent(event.getId());
            // The color reflects whether this specific event is scheduled, not the artist.
            holder.name.setTextColor(scheduledEvent.isScheduled() ?
                            context.getResources().getColor(R.color.lineup_list_item_scheduled) :
                            context.getResources().getColor(R.color.lineup_list_item_not_scheduled)
            );

            // The likes view is reused for the schedule count, for example 3 gives "3 " plus
            // scheduled_label with no singular form; its color is fixed and its visibility is not
            // changed here.
            long scheduled = event.scheduled();
            scheduledLabel = context.getString(R.string.scheduled_label);

            // lineup list item scheduled text
            holder.likes.setText(scheduled + " " + scheduledLabel);
            holder.likes.setTextColor(context.getResources().getColor(R.color.lineup_list_item_not_liked));
            holder.alertToggle.setVisibility(View.GONE);

            // The alert lookup uses the event id here, where the artist lists pass the artist id.
            EventAlert alert = EventAlert.getEventAlertFromId(event.getId());
            if (alert != null) {
                holder.alertToggle.setVisibility(View.VISIBLE);
            }

            // lineup list item image
            ImageLoader.loadImageWithPlaceholder(holder.image.getContext(),
                            artist.getListViewImageUrl(), holder.image,
                            R.drawable.list_view_default_ic);
        }
    }

    /**
     * Extends DataSet so a built list can pass through ModelCore to onReady, which casts it back;
     * positions in all three methods are data positions, without the header.
     */
    private interface WhatsHotData extends DataSet {

        public int getCount();

        public Intent getIntent(int position);

        public void bindView(int position, ViewHolder holder);
    }

    private static final class WhatsHotAdapter extends BaseAdapter {

        /**
         * Package-visible so onReady can swap in a new data set and then call
         * notifyDataSetChanged.
         */
        WhatsHotData data;

        public WhatsHotAdapter(WhatsHotData data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            // There are no rows until a data set is assigned.
            if (data == null) {
                return 0;
            }

            return data.getCount();
        }

        @Override
        public Object getItem(int position) {
            // Each call builds a new Intent; no item object is cached.
            return getIntent(position);
        }

        public Intent getIntent(int position) {
            return data.getIntent(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, which keeps row clicks apart from the header's id of -1 in
            // onListItemClick.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // Inflated without a parent, then its ViewHolder is stored as the tag so recycled
                // rows reuse the lookups.
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.lineup_list_item, null);
                convertView.setTag(new ViewHolder(convertView));
            }

            // The data object draws every row, recycled ones included, so bindView must set each
            // field it may have changed on an earlier row.
            data.bindView(position, (ViewHolder) convertView.getTag());

            return convertView;
        }
    }

    /**
     * The value held in currentTab decides which of the three data classes load builds.
     */
    public enum LineupWhatsHotTab {

        MostLiked, MyLikes, MostScheduled
    }

    @Override
    public DataSet load() {
        // getActivity() may be null here; each data class then keeps a null context.
        switch (currentTab) {
            case MostLiked:
                return MostLikedData.create(getActivity());
            case MyLikes:
                return MyLikesData.create(getActivity());
            case MostScheduled:
                return MostScheduledData.create(getActivity());
            default:
                // Reached only by a tab constant that has no case in this switch.
                throw new IllegalStateException("current tab must be one of the above");
        }
    }

    @Override
    public DataSet reload(DataSet currentData) {
        // The previous data set is ignored; a reload always rebuilds the current tab from the
        // databases.
        return load();
    }

    @Override
    public void onReady(DataSet data) {
        // Results may arrive after the fragment has left its activity; then the views are not
        // touched.
        if (getActivity() == null) {
            return;
        }

        progressBar.setVisibility(View.GONE);
        dataLoaded = true;
        // Example: an empty Most Scheduled result shows nothingHereView, while an empty My Likes
        // result does not, since that tab already shows noLikesView.
        if (currentTab != LineupWhatsHotTab.MyLikes && ((WhatsHotData) data).getCount() == 0) {
            nothingHereView.setVisibility(View.VISIBLE);
        }

        // The first result creates and installs the adapter; later results reuse it, so
        // setListAdapter runs only once here.
        if (this.adapter == null) {
            this.adapter = new WhatsHotAdapter((WhatsHotData) data);
            setListAdapter(this.adapter);
        } else {
            this.adapter.data = (WhatsHotData) data;
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean isAutomaticTrackingEnabled() {
        // This fragment sends its screen views itself through trackScreenView in the three tab
        // handlers.
        return false;
    }

    @Override
    public void process(DataSet data, Object input) {
    }
}
