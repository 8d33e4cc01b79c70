package com.bridania.master.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's TextView, for layouts.
 */
public class FestTextView extends TextView {

    /**
     * Only the layout constructor exists; code must pass an AttributeSet.
     */
    public FestTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
