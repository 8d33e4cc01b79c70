package com.bridania.master.view;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.Spinner;

import com.bridania.master.R;

public class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Tints an action-bar spinner's background and arrow in the action bar's text colour; a null
     * spinner is left alone.
     */
    public static void setSpinnerColor(Spinner spinner, Resources resources) {
        // A spinner without a background is left alone too.
        Drawable background = spinner == null ? null : spinner.getBackground();
        if (background != null) {
            // SRC_ATOP recolours the drawable's pixels and keeps its shape and transparency.
            background.setColorFilter(resources.getColor(R.color.actionbar_text_color), PorterDuff.Mode.SRC_ATOP);
        }
    }
}
