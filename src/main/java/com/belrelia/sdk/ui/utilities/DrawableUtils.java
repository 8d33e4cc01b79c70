/*
 * Loads a drawable through ResourcesCompat with no theme, so it works the same on every supported
 * API level.
 */
package com.belrelia.sdk.ui.utilities;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

public final class DrawableUtils {

    private DrawableUtils() {
    }

    public static Drawable getDrawable(Resources res, int resId) {
        return ResourcesCompat.getDrawable(res, resId, null);
    }
}
