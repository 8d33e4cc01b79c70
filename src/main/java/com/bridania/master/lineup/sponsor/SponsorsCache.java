package com.bridania.master.lineup.sponsor;

import android.content.Context;
import android.widget.ImageView;

import com.bridania.master.R;
import com.bridania.master.database.Database;
import com.bridania.master.database.DatabaseFactory;
import com.bridania.master.model.Sponsors;
import com.bridania.master.util.ImageLoader;

import java.util.List;

/**
 * The rotation of lineup sponsors. The rows are read once per app database, so the answer of
 * hasSponsors stays the same while the lists that asked it are shown.
 */
public class SponsorsCache {

    private static Database loadedFrom;
    private static List<Sponsors> sponsors;
    private static int next;

    private SponsorsCache() {
    }

    public static synchronized boolean hasSponsors() {
        return !getSponsors().isEmpty();
    }

    /**
     * Shows the next sponsor's image in the view and returns that sponsor; null when there is none.
     */
    public static synchronized Sponsors setupNextSponsor(ImageView view, Context context) {
        List<Sponsors> all = getSponsors();
        if (all.isEmpty()) {
            return null;
        }
        // Round robin over the list: with 3 sponsors, calls show 0, 1, 2, 0, 1 and so on.
        Sponsors sponsor = all.get(next++ % all.size());
        ImageLoader.loadImageWithPlaceholder(context, sponsor.getImageUrl(), view, R.drawable.list_view_default_ic);
        return sponsor;
    }

    /**
     * Callers hold the class lock, so the three fields always change together.
     */
    private static List<Sponsors> getSponsors() {
        Database database = DatabaseFactory.getAppDatabase();
        // Compared by identity: another app database object reloads the rows and restarts the
        // rotation at the first sponsor.
        if (database != loadedFrom) {
            sponsors = Sponsors.getAllSponsors();
            loadedFrom = database;
            next = 0;
        }
        return sponsors;
    }
}
