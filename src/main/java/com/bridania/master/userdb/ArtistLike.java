/*
 * Binds UserFlag to the ArtistLikes table keyed by ArtistId. It exposes the flag as the liked
 * state and the flag time as the like time, and adds static queries for liked artists and for
 * artists still to be uploaded.
 */
package com.bridania.master.userdb;

import com.bridania.master.database.Database;

import java.util.List;

/**
 * The user's like of an artist.
 */
public class ArtistLike extends UserFlag {

    private static final String TABLE = "ArtistLikes";
    private static final String ID = "ArtistId";
    /**
     * The table statement is built once, at class initialization.
     */
    public static final String SQL_CREATE = createTable(TABLE, ID);

    /**
     * The row is read here; an artist with no row starts unliked with time 0.
     */
    public ArtistLike(long artistId) {
        super(TABLE, ID, artistId);
    }

    public boolean isLiked() {
        return getFlag();
    }

    public long getLikedTime() {
        return getTime();
    }

    public void setLiked(boolean liked) {
        setFlag(liked);
    }

    public static List<Long> getLikedArtists(Database db) {
        return getFlagged(db, TABLE, ID);
    }

    /**
     * Artists whose like is still to be uploaded.
     */
    public static List<Long> getDirtyArtists(Database db) {
        return getDirty(db, TABLE, ID);
    }
}
