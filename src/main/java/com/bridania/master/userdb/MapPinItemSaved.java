package com.bridania.master.userdb;

import com.bridania.master.database.Database;

import java.util.List;

/**
 * A menu item of a map pin that the user marked as tried (My Menu).
 */
public class MapPinItemSaved extends UserFlag {

    private static final String TABLE = "MapPinItemsSaved";
    private static final String ID = "MenuItemId";
    /**
     * One row per menu item, keyed by its id.
     */
    public static final String SQL_CREATE = createTable(TABLE, ID);

    public MapPinItemSaved(long menuItemId) {
        super(TABLE, ID, menuItemId);
    }

    public boolean isTried() {
        return getFlag();
    }

    public long getTriedTime() {
        // Unix seconds of the last change, 0 when the item has no row.
        return getTime();
    }

    /**
     * Menu items whose tried state is still to be uploaded.
     */
    public static List<Long> getDirtyMapPins(Database db) {
        return getDirty(db, TABLE, ID);
    }
}
