/*
 * Resolves the action-bar text color resource through ContextCompat, using the given context.
 */
package com.bridania.master.theme;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.bridania.master.R;

public class ThemeManager {

    private ThemeManager() {
    }

    public static int getActionBarTextColor(Context context) {
        return ContextCompat.getColor(context, R.color.actionbar_text_color);
    }
}
