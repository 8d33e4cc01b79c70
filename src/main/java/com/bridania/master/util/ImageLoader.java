package com.bridania.master.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class ImageLoader {

    private ImageLoader() {
    }

    /**
     * Shows the placeholder, then the image at the URL once loaded; with no URL only the
     * placeholder.
     */
    public static void loadImageWithPlaceholder(Context context, String url, ImageView view, int placeholderRes) {
        // Covers both null and empty; Picasso rejects an empty path.
        if (TextUtils.isEmpty(url)) {
            view.setImageResource(placeholderRes);
        } else {
            // Picasso shows the placeholder until the image loads and keeps it if loading fails.
            Picasso.with(context).load(url).placeholder(placeholderRes).into(view);
        }
    }
}
