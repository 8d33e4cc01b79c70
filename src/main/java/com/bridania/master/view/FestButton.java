package com.bridania.master.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's Button, for layouts.
 */
public class FestButton extends Button {

    /**
     * Only the layout constructor exists; code must pass an AttributeSet.
     */
    public FestButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
