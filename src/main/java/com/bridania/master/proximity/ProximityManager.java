package com.bridania.master.proximity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.bridania.master.R;
import com.bridania.master.analytics.AnalyticsManagerVersion4;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.model.News;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.preferences.PreferencesFactory;
import com.bridania.master.proximity.manager.beacon.FestBeaconManager;
import com.bridania.master.proximity.manager.geofence.GeofenceManager;
import com.bridania.master.proximity.models.Group;
import com.bridania.master.proximity.models.ProximityBaseModel;
import com.bridania.master.proximity.models.Reaction;
import com.bridania.master.proximity.models.ReactionsGroups;
import com.bridania.master.proximity.models.Rule;
import com.bridania.master.proximity.models.TimeWindow;
import com.bridania.master.proximity.network.ProximityClient;
import com.bridania.master.social.news.NewsDetailActivity;
import com.bridania.master.util.ContextHelper;
import com.bridania.master.util.NotificationChannelUtils;
import com.bridania.master.util.PermissionsManager;
import com.bridania.master.util.TimeUtils;
import com.bridania.master.util.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * <p>
 * The ProximityManager manages ProximityManagers. All communication going to and coming from proximity
 * managers should be routed through this class.
 */
public class ProximityManager implements ProximityCallback {
    static final String TAG = ProximityManager.class.getSimpleName();

    private static ProximityManager instance;
    private static Context context;

    private static GoogleApiClient googleApiClient;

    private GeofenceManager geofenceManager;
    private FestBeaconManager beaconManager;

    private ArrayList<Reaction> reactions;
    private boolean pendingRefresh = false;
    //time of last firing for throttling
    private long lastFireTime;

    //Force init with context
    public ProximityManager(Context context) {
        ProximityManager.context = context;
        beaconManager = new FestBeaconManager(ProximityManager.context, this);
        geofenceManager = new GeofenceManager(ProximityManager.context);

        if (PermissionsManager.isLocationPermissionGranted(context)) {
            connectLocationClient(context);
        }
    }

    public static ProximityManager getInstance() {
        return instance;
    }

    public Context getApplicationContext() {
        return context.getApplicationContext();
    }

    private String getResourceString(int resource) {
        Context c = getApplicationContext();
        return c.getResources().getString(resource);
    }

    /**
     * This is the main function for triggering a rule. Every ProximityManager will go through
     * this method when a rule's conditions have been met.
     *
     * @param ruleId triggered rule
     * @param entered true if we detected the entry of a rule's conditions, false if we detected the exiting
     */
    @Override
    public void triggerRule(String ruleId, boolean entered, int rssi) {
        // These String.format results are thrown away, so they have no effect at runtime.
        String.format("Rule Triggered:%s Entry:%s", ruleId, String.valueOf(entered));

        ArrayList<Rule> firedRules = new ArrayList<>();
        ArrayList<Group> firedGroups = new ArrayList<>();
        ArrayList<Group> startedGroups = new ArrayList<>();
        // reactions is a field, reset on every trigger. fireReactions adds to it, and postLogs
        // reads it later in this same call.
        reactions = new ArrayList<>();

        // The rule id arrives as a string and must parse as a long. Long.valueOf throws on
        // non-numeric text.
        Rule rule = Rule.getRuleForId(Long.valueOf(ruleId));

        if (rule != null) {
            String ruleType = rule.type.toString();

            //set rule rssi value to figure out how close someone is.
            rule.rssi = rssi;

            if (rule.type == Rule.Type.geo) {
                //verify we have proper entry like configured
                if ((rule.mode == Rule.Mode.entry && !entered) || (rule.mode == Rule.Mode.exit && entered)) {
                    String.format("Rule Mode(%s) does not match entry(%s)", rule.mode.name(), String.valueOf(entered));
                    return;
                }
            }

            //verify we pass our interval param before firing or reporting rule
            long time = System.currentTimeMillis();
            // The interval is in milliseconds against the rule's last fire timestamp. A rule that
            // fails the mode or interval check returns before anything is saved or logged.
            if (time - rule.timestamp < rule.interval) {
                String.format("Rule(%s) interval has not passed since last fire so we will NOT trigger/report the rule", rule.name);
                return;
            }
            // The timestamp is stamped before the preference check, but it is only saved if the
            // matching preference allows it. With the feature off, the new timestamp stays only on
            // this in-memory rule.
            rule.timestamp = time;

            if (PreferencesFactory.getGlobalPreferences().isOnSiteNotificationsEnabled() && (ruleType.contains("beacon") || ruleType.contains("geo"))) {
                ProximityBaseModel.createOrUpdate(rule);
            } else if (PreferencesFactory.getActiveAppPreferences().isGarmevelNotificationsEnabledByUser() && ruleType.contains("garmevel")) {
                ProximityBaseModel.createOrUpdate(rule);
            }

            firedRules.add(rule);

            AnalyticsManagerVersion4.trackEvent(getApplicationContext(), getResourceString(R.string.analytics_category_proximity),
                    getResourceString(R.string.analytics_action_proximity_rule), String.valueOf(rule.name));

            // =========================
            // = check group and rules =
            // =========================
            List<Group> groupsWithRule = Group.getGroupsWithRuleId(rule.id);

            if (groupsWithRule != null) {    // are present for this rule id
                for (Group group : groupsWithRule) {

                    // ======= mode OR ==========================
                    if (group.mode == Group.Mode.or) {
                        group.lastReactionTime = System.currentTimeMillis();
                        group.startTime = System.currentTimeMillis();
                        group.finishTime = System.currentTimeMillis();

                        startedGroups.add(group);
                        firedGroups.add(group);

                        fireReactions(group.id, ruleType);

                        // ======= mode AND or mode INTERVAL =======
                    } else if (group.mode == Group.Mode.and) {
                        //check if the interval has passed since our last successful trigger of this group
                        // if it has then we will reset our rule IDs for this group
                        if (time - group.lastReactionTime >= group.interval && group.lastReactionTime != 0) {
                            //since interval has passed we start over so we update firstReactionTime and reset array with id
                            group.lastReactionTime = System.currentTimeMillis();
                            group.firedRuleIds.clear();
                            group.firedRuleIds.add(rule.id);

                        } else if (group.firedRuleIds.size() == 0) { // == The size of stored rule ids is 0 ===============
                            group.firedRuleIds.add(rule.id);
                            group.lastReactionTime = System.currentTimeMillis();
                            group.startTime = System.currentTimeMillis();

                            startedGroups.add(group);

                        } else if (!group.firedRuleIds.contains(rule.id)) { //== not already contain ruleId ===
                            // verify we have not already added to group
                            if (!group.firedRuleIds.contains(rule.id)) {
                                group.firedRuleIds.add(rule.id);

                                // == we have not found enough rules yet so update db ===============
                                if (group.firedRuleIds.size() != group.ruleIds.size()) {
                                    group.lastReactionTime = System.currentTimeMillis();
                                    // == complete rule triggered we build up the reactions ===========
                                } else {
                                    group.firedRuleIds.clear();
                                    group.lastReactionTime = System.currentTimeMillis();
                                    group.finishTime = System.currentTimeMillis();

                                    firedGroups.add(group);

                                    fireReactions(group.id, ruleType);
                                }
                            }
                        }

                        //we need to verify feature is enabled and that this is not garmevel rule
                        if (PreferencesFactory.getGlobalPreferences().isOnSiteNotificationsEnabled() && (ruleType.contains("beacon") || ruleType.contains("geo"))) {
                            ProximityBaseModel.createOrUpdate(group);
                        } else if (PreferencesFactory.getActiveAppPreferences().isGarmevelNotificationsEnabledByUser() && ruleType.contains("garmevel")) {
                            ProximityBaseModel.createOrUpdate(group);
                        }

                        // ======= mode SEQUENCE =======
                    } else if (group.mode == Group.Mode.sequence) {
                        //check if the interval has passed since our last successful trigger of this group
                        // if it has then we will reset our rule IDs for this group
                        if (time - group.lastReactionTime >= group.interval && group.lastReactionTime != 0) {
                            //since interval has passed we start over so we update firstReactionTime and reset array with id
                            group.lastReactionTime = System.currentTimeMillis();
                            group.firedRuleIds.clear();
                            group.firedRuleIds.add(rule.id);

                        } else if (group.firedRuleIds.size() == 0) { // == the size of stored rule ids is 0 ================
                            group.firedRuleIds.add(rule.id);
                            group.lastReactionTime = System.currentTimeMillis();
                            group.startTime = System.currentTimeMillis();

                            startedGroups.add(group);

                        } else if (!group.firedRuleIds.contains(rule.id)) {
                            // == verify we have not already added to group ===========================================
                            if (!group.firedRuleIds.contains(rule.id)) {
                                // == verify that this rule is the next one in our sequence ===========================
                                if (group.ruleIsNextRule(rule.id)) {
                                    group.firedRuleIds.add(rule.id);
                                    // == we have not found enough rules yet so update db ===============
                                    if (group.firedRuleIds.size() != group.ruleIds.size()) {
                                        group.lastReactionTime = System.currentTimeMillis();
                                        // == complete rule triggered we build up the reactions ===========
                                    } else {
                                        group.firedRuleIds.clear();
                                        group.lastReactionTime = System.currentTimeMillis();
                                        group.finishTime = System.currentTimeMillis();

                                        firedGroups.add(group);

                                        fireReactions(group.id, ruleType);
                                    }
                                }
                            }
                        }

                        //we need to verify feature is enabled and that this is not garmevel rule
                        if (PreferencesFactory.getGlobalPreferences().isOnSiteNotificationsEnabled() && (ruleType.contains("beacon") || ruleType.contains("geo"))) {
                            ProximityBaseModel.createOrUpdate(group);
                        } else if (PreferencesFactory.getActiveAppPreferences().isGarmevelNotificationsEnabledByUser() && ruleType.contains("garmevel")) {
                            ProximityBaseModel.createOrUpdate(group);
                        }
                    }
                }
            }

            // ===================
            // = Remote Logging  =
            // ===================
            Location location = null;

            // The location is best effort. When the client is missing or disconnected, a
            // connection is started and this trigger is logged with a null location.
            if (googleApiClient != null) {
                if (googleApiClient.isConnected()) {
                    location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                    if (location != null) {
                        double lat = location.getLatitude();
                        double lon = location.getLongitude();
                        // store lat/long to update proximity api config
                        PreferencesFactory.getGlobalPreferences().setLatitude(lat);
                        PreferencesFactory.getGlobalPreferences().setLongitude(lon);
                    }
                } else {
                    // quick way to connect location client if the connection failed
                    googleApiClient.connect();
                }
            } else {
                connectLocationClient(getApplicationContext());
            }

            if (startedGroups.size() > 0) {
                updateGroupLocations(startedGroups, location);
            }

            // firedRules always holds the triggering rule at this point, so the post always
            // happens, and get(0) is that rule.
            if (firedRules.size() > 0 || reactions.size() > 0 || firedGroups.size() > 0) {
                ProximityClient.postLogs(firedRules.get(0).type.toString(), firedRules.get(0).name, firedRules, reactions, firedGroups, location, new ProximityClient.ProximityPostResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        String.format("Post Triggers Response:", String.valueOf(data.toString()));
                    }

                    @Override
                    public void onFailure(int statusCode, String message, JSONObject errorResponse) {
                        String.format("ProximityClient postLogs() failure:", message);
                    }
                });
            }
        }
    }

    private void fireReactions(long groupId, String ruleType) {
        // Verify feature is enabled and that this is not garmevel rule
        if (!ruleType.contains("beacon") && !ruleType.contains("geo") || PreferencesFactory.getGlobalPreferences().isOnSiteNotificationsEnabled()) {
            if (!ruleType.contains("garmevel") || PreferencesFactory.getActiveAppPreferences().isGarmevelNotificationsEnabledByUser()) {

                List<Reaction> reactionList = Reaction.getReactionsWithGroupId(groupId);

                for (Reaction r : reactionList) {
                    // Only continue processing this reaction if we have a geo reaction or a garmevel reaction that the user enables
                    if ((ruleType.contains("beacon") || ruleType.contains("geo")) && !PreferencesFactory.getGlobalPreferences().isOnSiteNotificationsEnabled()) {
                        continue;
                    } else if (ruleType.contains("garmevel") && !PreferencesFactory.getActiveAppPreferences().isGarmevelNotificationsEnabledByUser()) {
                        continue;
                    }

                    // Throttle between fires
                    if (System.currentTimeMillis() - lastFireTime < 500) {
                        lastFireTime = System.currentTimeMillis();
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Verify message is not null if type is message
                    if (r.type == Reaction.Type.message && r.plainMessage.equals("null")) {
                        String.format("Reaction(%s) has a null message", r.name);
                        continue;
                    }

                    // Verify type is message or msglive
                    if (!(r.type == Reaction.Type.message || r.type == Reaction.Type.msglive)) {
                        String.format("We have an invalid reaction type(%s) this reaction: %s", r.type.name(), r.name);
                        continue;
                    }

                    // verify we pass our interval param before firing
                    long time = System.currentTimeMillis();
                    // Reaction interval and timestamp are compared in milliseconds. The timestamp
                    // is only updated after every later check passes, so a reaction skipped by a
                    // time window or group cap can try again on the next trigger.
                    if (time - r.timestamp < r.interval) {
                        String.format("Reaction(%s) interval has not passed since last fire so we will NOT trigger/report the reaction", r.name);
                        continue;
                    }

                    // Verify we have not reached our max triggers
                    List<TimeWindow> twList = TimeWindow.getFilteredTimeWindows(r.id, time);
                    boolean found = false;

                    // Every open time window under its cap is incremented, not just the first one.
                    // A reaction with two open windows spends one display from each per fire.
                    // Counts are saved before the interval and group checks below, so a reaction
                    // later skipped by its reactions group still uses up window displays.
                    for (TimeWindow tw : twList) {
                        if (tw.displayCount < tw.maxDisplays) {
                            tw.displayCount++;
                            ProximityBaseModel.createOrUpdate(tw); //update
                            found = true; //verify we found a tw that is not maxed
                        } else {
                            String.format("We have reached our max triggers for this timeWindow: %s", String.valueOf(tw.id));
                        }
                    }
                    if (!found) {
                        String.format("We did not find a currently valid TimeWindow for this reaction: %s", r.name);
                        continue;
                    }

                    // verify this reaction should fire now based on group settings
                    if (r.reactionsGroupId == 0) {
                        //do nothing
                    } else {
                        // interval == -1 means we will always only ever get count number of triggers.
                        // interval != -1 time always resets after interval seconds.
                        ReactionsGroups reactionsGroups = ReactionsGroups.getReactionsGroupsForId(r.reactionsGroupId);

                        if (reactionsGroups != null) {
                            boolean skipMsg = true;
                            int firedCount = reactionsGroups.firedCount;
                            long intervalStart = reactionsGroups.intervalStart;

                            //case that count = 0 means we should just not trigger any messages
                            if (reactionsGroups.maxDisplays == 0) {
                                continue;
                            } else if (reactionsGroups.maxDisplays == -1) { //never reset
                                skipMsg = false;
                                firedCount++;
                                reactionsGroups.firedCount = firedCount;
                                reactionsGroups.intervalStart = time;
                            } else { //maxDisplays is a positive limit
                                // A positive maxDisplays allows that many fires per reactions
                                // group. Each accepted fire stamps intervalStart, so the reset
                                // window is measured from the most recent accepted fire, not the
                                // first.
                                if (firedCount < reactionsGroups.maxDisplays) {
                                    skipMsg = false;
                                    firedCount++;
                                    reactionsGroups.firedCount = firedCount;
                                    reactionsGroups.intervalStart = time;
                                } else { //we have hit our max
                                    // Once the cap is hit, the group reopens only when interval
                                    // (in seconds, scaled to ms here) has passed since
                                    // intervalStart and interval is not -1. For example, interval
                                    // 60 and intervalStart 10000 reopen at time 70000 or later.
                                    // The reopening fire counts as 1 and stamps intervalStart, so
                                    // the cap holds again until the next interval has passed.
                                    if (reactionsGroups.interval != -1 && time - intervalStart >= reactionsGroups.interval * 1000L) {
                                        skipMsg = false;
                                        reactionsGroups.intervalStart = time;
                                        reactionsGroups.firedCount = 1;
                                    } else if (firedCount >= reactionsGroups.maxDisplays) {
                                        //we hit our max so we will continue to skip
                                    }
                                }
                            }
                            // update our data
                            ProximityBaseModel.createOrUpdate(reactionsGroups);

                            //used to make sure we have max for reaction group.
                            if (skipMsg) {
                                continue;
                            }
                        }

                    }

                    // update timestamp for throttle
                    r.timestamp = time;
                    ProximityBaseModel.createOrUpdate(r);

                    // Properties of the reaction have been validated so 'fire' the message
                    AnalyticsManagerVersion4.trackEvent(getApplicationContext(), getResourceString(R.string.analytics_category_proximity),
                            getResourceString(R.string.analytics_action_proximity_action), String.valueOf(r.plainMessage));

                    if (r.type == Reaction.Type.message) {
                        String.format("Building message for reaction: %s", String.valueOf(r.id));

                        long systemTime = TimeUtils.getCurrentTime();
                        // The news id is the current time plus the reaction id. It is narrowed to
                        // int for both the News row and the notification, so the persisted id and
                        // the id in the notification intent stay the same.
                        long newsId = systemTime + r.id;

                        News news = new News((int) newsId, r.plainMessage, r.richMessage, TimeUtils.getCurrentTime(), TimeUtils.getCurrentTime(), PreferencesFactory.getActiveAppPreferences().getOnSiteFeedTypeId());
                        ModelCore.getCore().persistData(DatabaseFactory.getAppDatabase(), News.LOADER.getTableName(), News.LOADER.getIdColumnName(), news.getContentValues(new ContentValues()));
                        ProximityManager.showNotification((int) newsId, r.plainMessage, ruleType);
                        reactions.add(r);
                    } else if (r.type == Reaction.Type.msglive) {
                        reactions.add(r);
                        //verify we have proper geo/beacon preference set and we are using that preference
                        if ((!ruleType.contains("beacon") && !ruleType.contains("geo")) || PreferencesFactory.getGlobalPreferences().isOnSiteNotificationsEnabled()) {
                            //verify we have proper garmevel preference set and we are using that preference
                            if (!ruleType.contains("garmevel") || PreferencesFactory.getActiveAppPreferences().isGarmevelNotificationsEnabledByUser()) {
                                Utils.executeSafely(new ProximityClient.LiveMsgRetrieverTask(new ProximityClient.LiveMsgRetrieverTask.LiveMsgRetrieverCallback() {
                                    @Override
                                    public void onSuccess(Reaction reaction) {
                                        String.format(TAG, "Live msg response" + reaction);
                                        if (reaction != null && !reaction.plainMessage.equals("null")) {
                                            long systemTime = TimeUtils.getCurrentTime();
                                            long newsId = systemTime + reaction.id;

                                            // In the live message path the long id is passed
                                            // without an int cast. showNotification still narrows
                                            // it to int for the notification id and request code.
                                            News news = new News(newsId, reaction.plainMessage, reaction.richMessage, TimeUtils.getCurrentTime(), TimeUtils.getCurrentTime(), PreferencesFactory.getActiveAppPreferences().getOnSiteFeedTypeId());
                                            ModelCore.getCore().persistData(DatabaseFactory.getAppDatabase(), News.LOADER.getTableName(), News.LOADER.getIdColumnName(), news.getContentValues(new ContentValues()));
                                            ProximityManager.showNotification(newsId, reaction.plainMessage, ruleType);
                                        } else {
                                            String.format(TAG, "Reaction was null and will not display");
                                        }
                                    }

                                    @Override
                                    public void onFailure() {
                                        String.format(TAG, "LiveMsg Failed to get response");
                                    }
                                }), r);
                            }
                        }
                    }
                }
            }
        }
    }

    static void showNotification(long messageId, String message, String ruleType) {
        //first verify we are allowed to show a notification
        if ((ruleType.contains("beacon") || ruleType.contains("geo")) && !PreferencesFactory.getGlobalPreferences().isOnSiteNotificationsEnabled()) {
            return; //do not show
        }

        //verify if garmevel is allowed
        if (ruleType.contains("garmevel") && !PreferencesFactory.getActiveAppPreferences().isGarmevelNotificationsEnabledByUser()) {
            return; //do not show
        }

        // This needs init to have run. getInstance returns null otherwise.
        Context c = ProximityManager.getInstance().getApplicationContext();
        NotificationManager mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        String festivalName = PreferencesFactory.getGlobalPreferences().getFestivalName();

        String channelName = c.getString(R.string.location_based_messages);
        String channelId = "presence";
        NotificationChannelUtils.createNotificationChannel(c, channelId, channelName);

        // Create intent for clicking on notification
        Intent detailIntent = new Intent(c, NewsDetailActivity.class);
        detailIntent.putExtra("news_id", messageId);
        detailIntent.putExtra("showTitle", false);

        // The notification id and the PendingIntent request code are the same value.
        // FLAG_CANCEL_CURRENT replaces an earlier intent with the same code instead of reusing its
        // extras.
        int notificationId = (int) messageId;

        PendingIntent contentIntent = PendingIntent.getActivity(c, notificationId, detailIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(c, channelId);

        // HTML tags are stripped so the notification shows plain text.
        String noTagMessage = Html.fromHtml(message).toString();

        builder.setSmallIcon(R.drawable.status_bar_ic)
                .setContentTitle(festivalName)
                .setContentText(noTagMessage)
                .setContentIntent(contentIntent);

        Notification notification = builder.build();

        // Set notification to vibrate and make sound
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_SOUND;

        // Make notification dismiss when it is tapped
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(notificationId, notification);

        EventBus.getDefault().post(new ProximityRecievedEvent());
    }

    /**
     * Only the first call creates the instance. Later calls keep the first Context, but every call
     * refreshes the rules.
     */
    public static void init(Context context) {
        // Initialize if this is the first time ProximityManager has been set up.
        if (instance == null) {
            instance = new ProximityManager(context);
        }

        //re register app's rules and presence managers in case rules have changed
        refreshData();
    }


    /**
     * Both paths return false.
     */
    public static boolean shouldShowBLE_UI(Context context) {
        if (hasProximityFrameworkEnabled()) {
            return false;
        }
        return false;
    }

    public static boolean hasProximityFrameworkEnabled() {
        return PreferencesFactory.getActiveAppPreferences().hasProximityFrameworkEnabled();
    }

    /**
     * This does nothing before init or when the framework is off. On success the response is
     * parsed first and rules are registered after parsing finishes. On failure the stored rules
     * are registered anyway.
     */
    public static void refreshData() {
        if (getInstance() == null) {
            return;
        }

        if (!PreferencesFactory.getActiveAppPreferences().hasProximityFrameworkEnabled()) {
            // do nothing for now
        } else {
            //get company triggers
            ProximityClient.getProximity(getInstance().getApplicationContext(), new ProximityClient.ProximityResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    String.format(TAG, "Proximity->refreshData()" + response);

                    // parse company triggers
                    new ParseProximityTask(response, new ParseProximityTask.ParseProximityTaskCallback() {
                        @Override
                        public void onFinished() {
                            //re-register rules
                            new RegisterRulesTask().execute();
                        }
                    }).execute();
                }

                @Override
                public void onFailure(int statusCode, String message, JSONObject errorResponse) {
                    String.format(TAG, "Proximity refreshData() failure:" + message);

                    //re-register rules after failure because we don't want auto-presence and other rule listeners from dieing just because
                    //a request fails.
                    new RegisterRulesTask().execute();
                }
            });
        }
    }

    public static void addRulesAndRegisterPresenceManagers() {
        //re-register rules
        new RegisterRulesTask().execute();
    }

    /**
     * Each manager is bound or unbound to match its enabled and available state. Turning the
     * framework off only unbinds beacons.
     */
    public static void updateManagers() {
        if (getInstance() == null) {
            return;
        }

        // Only register plugins if proximity is enabled
        if (!ProximityManager.hasProximityFrameworkEnabled()) {
            getInstance().beaconManager.unBind();
        } else {
            // Bind if Manager is enabled and available
            if (getInstance().beaconManager.hasManagerEnabled() && getInstance().beaconManager.checkAvailability()) {
                if (!getInstance().beaconManager.isBound()) {
                    getInstance().beaconManager.bind();
                }
            } else {
                if (getInstance().beaconManager.isBound()) {
                    getInstance().beaconManager.unBind();
                }
            }

            if (getInstance().geofenceManager.hasManagerEnabled() && getInstance().geofenceManager.checkAvailability()) {
                if (!getInstance().geofenceManager.isBound()) {
                    getInstance().geofenceManager.bind();
                }
            } else {
                if (getInstance().geofenceManager.isBound()) {
                    getInstance().geofenceManager.unBind();
                }
            }
        }
    }

    /**
     * Only groups that started a new run get the location, which may be null.
     */
    private static void updateGroupLocations(ArrayList<Group> groups, Location location) {
        for (Group g : groups) {
            g.setLocation(location);
            ProximityBaseModel.createOrUpdate(g);
        }
    }

    /**
     * One client is shared statically and built at most once. Each call connects it if it is not
     * connected.
     */
    private void connectLocationClient(Context context) {
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            try {
                                // getLastLocation may return null, so it is checked before reading
                                // coordinates. Any exception is swallowed.
                                if (LocationServices.FusedLocationApi.getLastLocation(googleApiClient) != null) {
                                    double lat = LocationServices.FusedLocationApi.getLastLocation(googleApiClient).getLatitude();
                                    double lon = LocationServices.FusedLocationApi.getLastLocation(googleApiClient).getLongitude();

                                    // store lat/long to update proximity api config
                                    PreferencesFactory.getGlobalPreferences().setLatitude(lat);
                                    PreferencesFactory.getGlobalPreferences().setLongitude(lon);
                                }
                            } catch (Exception e) {
                                String.format(TAG, "connectLocationClient: Error trying to connect to location services");
                            }
                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                        }
                    })
                    .build();
        } else {
            if (googleApiClient.isConnected()) {
            }
        }
        if (!googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
    }

    /**
     * This runs off the main thread. Rules are removed before they are added again, so no
     * duplicates build up.
     */
    private static final class RegisterRulesTask extends AsyncTask {

        @Override
        protected void onPostExecute(Object o) {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Context c = ContextHelper.getApplicationContext();
            // Without location permission, nothing is unregistered or registered.
            if (!PermissionsManager.isLocationPermissionGranted(c)) {
                return Boolean.FALSE;
            }

            // Unregister Rules
            if (ProximityManager.getInstance().beaconManager.hasManagerEnabled() && ProximityManager.getInstance().beaconManager.isBound()) {
                ProximityManager.getInstance().beaconManager.removeAllRules();
            }

            if (ProximityManager.getInstance().geofenceManager.hasManagerEnabled() && ProximityManager.getInstance().geofenceManager.isBound()) {
                ProximityManager.getInstance().geofenceManager.removeAllRules();
            }

            // Register Rules
            List<Rule> rules = Rule.retrieveAll();

            for (Rule rule : rules) {
                // Check rule type and register it
                if (rule.type == Rule.Type.beacon) {
                    // Beacon major and minor values above 65535 do not fit in 16 bits, so those
                    // rules are skipped.
                    if (rule.major > 65535 || rule.minor > 65535) {
                        String.format(TAG, "Major/Minor value is greater than 65535 for Rule " + rule.id);
                    } else {
                        ProximityManager.getInstance().beaconManager.addRule(rule);
                    }
                } else if (rule.type == Rule.Type.geo) {
                    ProximityManager.getInstance().geofenceManager.addRule(rule);
                }
            }

            // Need to register or start presence manager with registered rules
            if (ProximityManager.getInstance().geofenceManager.isBound()) {
                ProximityManager.getInstance().geofenceManager.registerGeofences();
            } else {
                ProximityManager.getInstance().geofenceManager.bind();
            }

            if (ProximityManager.getInstance().beaconManager.isBound()) {
                ProximityManager.getInstance().beaconManager.registerAllRegions();
            } else {
                ProximityManager.getInstance().beaconManager.bind();
            }


            return true;
        }
    }

    //lets protect ourself and be named static
    private static final class ParseProximityTask extends AsyncTask {

        JSONObject json;
        ParseProximityTaskCallback callback;

        public ParseProximityTask(JSONObject json, ParseProximityTaskCallback callback) {
            this.json = json;
            this.callback = callback;
        }

        @Override
        protected void onPostExecute(Object o) {
            // The callback runs on the main thread after parsing.
            callback.onFinished();
        }

        @Override
        protected Object doInBackground(Object... params) {
            //parse proximity
            ProximityParser.parse(json);

            // The parsed JSON is dropped so the task does not hold onto it.
            json = null;
            return true;
        }

        public interface ParseProximityTaskCallback {
            void onFinished();
        }
    }

    public static class ProximityRecievedEvent {

    }
}
