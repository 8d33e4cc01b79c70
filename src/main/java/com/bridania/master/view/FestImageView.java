package com.bridania.master.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The app's ImageView, for layouts.
 */
public class FestImageView extends ImageView {

    /**
     * Only the layout constructor exists; code must pass an AttributeSet.
     */
    public FestImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
