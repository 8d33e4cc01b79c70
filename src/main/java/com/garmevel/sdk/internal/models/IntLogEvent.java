/*
 * Base of the event records that are uploaded and passed between components through Parcels. Each
 * event stores a type, an install id, UTC timestamp text and a background flag.
 */
package com.garmevel.sdk.internal.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public abstract class IntLogEvent implements Parcelable {

    String type;
    protected String installId;
    @NotNull
    protected String timestamp;
    boolean loggedInBackground;

    public IntLogEvent(@NotNull String type, @NotNull DateTime timestamp, String installId, boolean loggedInBackground) {
        this.type = type;
        // Converting to UTC before calling toString gives the same ISO text for a given instant
        // whatever the device's time zone.
        this.timestamp = timestamp.toDateTime(DateTimeZone.UTC).toString();
        this.installId = installId;
        this.loggedInBackground = loggedInBackground;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one method without
     * the other corrupts the layout of every subclass.
     */
    public IntLogEvent(Parcel in) {
        this.type = in.readString();
        this.timestamp = in.readString();
        this.installId = in.readString();
        this.loggedInBackground = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeString(this.timestamp);
        dest.writeString(this.installId);
        dest.writeInt(this.loggedInBackground?1:0);
    }
}
