package com.bridania.master.model;

import android.database.Cursor;

import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelLoader;

import java.util.List;

/**
 * A lineup sponsor from the package's Sponsors section: a banner image.
 */
public class Sponsors extends Model {

    public static final String KEY_TABLE_NAME = "Sponsors";
    public static final String KEY_SPONSOR_ID = "SponsorId";
    public static final String KEY_SPONSOR_IMAGE_URL = "SponsorImageUrl";

    /**
     * The first column is the id and becomes the primary key. The JSON keys match these column
     * names.
     */
    public static final ModelLoader LOADER = new TableLoader(KEY_TABLE_NAME, ModelType.SPONSORS,
            KEY_SPONSOR_ID + " INTEGER", KEY_SPONSOR_IMAGE_URL + " TEXT") {
        @Override
        public Model loadModel(Cursor cursor) {
            Sponsors sponsor = new Sponsors();
            sponsor.sponsorId = readLong(cursor, KEY_SPONSOR_ID);
            sponsor.imageUrl = readString(cursor, KEY_SPONSOR_IMAGE_URL);
            return sponsor;
        }
    };

    private long sponsorId;
    private String imageUrl;

    @Override
    public long getId() {
        return sponsorId;
    }

    @Override
    public ModelType getModelType() {
        return ModelType.SPONSORS;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Every sponsor of the active app, in id order.
     */
    public static List<Sponsors> getAllSponsors() {
        // The clause starts with a space because it is appended straight after the table name.
        return TableLoader.loadAll(LOADER, " ORDER BY " + KEY_SPONSOR_ID);
    }
}
