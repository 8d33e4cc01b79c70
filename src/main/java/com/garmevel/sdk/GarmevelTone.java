/*
 * Abstract base for parcelable tones; each subclass reports its own duration.
 */
package com.garmevel.sdk;

import android.os.Parcelable;

public abstract class GarmevelTone implements Parcelable {

    public abstract long calculateToneDuration();
}
