package com.bridania.master.lineup.artist;

import android.content.Context;

import com.bridania.master.adapter.SeparatorAdapter;
import com.bridania.master.model.Artist;

import java.util.Locale;

/**
 * A letter label wherever the first letter of the artists' names changes. A leading "The " is
 * skipped, as in the lineup's sort; an artist without a name goes under "#".
 */
public class ArtistNameSeparatorFactory implements SeparatorAdapter.LabelFactory<Artist> {

    public ArtistNameSeparatorFactory(Context context) {
    }

    @Override
    public String getLabel(Artist previous, Artist current) {
        String letter = getLetter(current);
        // Labels only the first artist and each change of letter, so the list has to be sorted by
        // the same rule.
        return previous == null || !letter.equals(getLetter(previous)) ? letter : null;
    }

    private static String getLetter(Artist artist) {
        String name = artist.getName();
        // Lower-cased first, so "THE " is skipped too; a name of just "The " ends up empty and
        // goes under "#".
        if (name != null && name.toLowerCase().startsWith("the ")) {
            name = name.substring(4);
        }
        return name == null || name.isEmpty() ? "#" : name.substring(0, 1).toUpperCase(Locale.getDefault());
    }
}
