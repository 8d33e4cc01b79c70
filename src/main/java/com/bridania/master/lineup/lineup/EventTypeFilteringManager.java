package com.bridania.master.lineup.lineup;

/**
 * A fixed event-type filter passed to a lineup screen: its type ids, and whether the lineup keeps
 * only those types ("include", also when no filter type is given) or all but them ("exclude").
 */
public class EventTypeFilteringManager {

    public static final String FILTER_TYPE_EXCLUDE = "exclude";

    private final long[] eventTypeIds;
    private final String eventFilterType;

    public EventTypeFilteringManager(long[] eventTypeIds, String eventFilterType) {
        this.eventTypeIds = eventTypeIds;
        this.eventFilterType = eventFilterType;
    }

    public boolean isFiltering() {
        // Only null means no filter. An empty array keeps nothing when including and everything
        // when excluding.
        return eventTypeIds != null;
    }

    public boolean isIncluding() {
        // Case-insensitive. Any other value, null included, means include.
        return !FILTER_TYPE_EXCLUDE.equalsIgnoreCase(eventFilterType);
    }

    public boolean isEventTypeIncluded(long eventTypeId) {
        if (!isFiltering()) {
            return true;
        }
        boolean listed = false;
        for (long id : eventTypeIds) {
            listed |= id == eventTypeId;
        }
        // With ids {2, 5}, type 5 is kept when including and dropped when excluding.
        return listed == isIncluding();
    }

    /**
     * The ids as "1,2,3".
     */
    public String getIdListString() {
        StringBuilder ids = new StringBuilder();
        // Null ids give "".
        for (int i = 0; eventTypeIds != null && i < eventTypeIds.length; i++) {
            ids.append(i > 0 ? "," : "").append(eventTypeIds[i]);
        }
        return ids.toString();
    }

    public long[] getEventTypeIds() {
        return eventTypeIds;
    }

    public String getEventFilterType() {
        return eventFilterType;
    }
}
