/*
 * Concrete content type whose Parcel layout is exactly GarmevelContent's. CREATOR rebuilds it
 * through the base Parcel constructor alone. The constructor with a Date produces a preloaded
 * item, and the other leaves preloaded false.
 */
package com.garmevel.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.Date;

/**
 * Content that only carries text and adds no fields to GarmevelContent.
 */
public class GarmevelNotificationContent extends GarmevelContent implements Parcelable {

    public GarmevelNotificationContent(@NonNull String id, @NonNull String notificationText, @NonNull String title){
        super(id, notificationText, title);
    }

    public GarmevelNotificationContent(@NonNull String id, @NonNull String notificationText, @NonNull String title, @NonNull Date preloadExpiration){
        super(id, notificationText, title, preloadExpiration);
    }

    /** Parcelable implementation details. */

    @Override
    public int describeContents() {
        return  0;
    }

    public GarmevelNotificationContent(Parcel in){
        super(in);
    }

    @Override
    public Class getClassType() {
        return GarmevelNotificationContent.class;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writing only the base fields matches the Parcel constructor, which does nothing beyond
        // super(in).
        super.writeToParcel(dest, flags);
    }

    public final static Parcelable.Creator<GarmevelNotificationContent> CREATOR = new Parcelable.Creator<GarmevelNotificationContent>() {
        @Override
        public GarmevelNotificationContent createFromParcel(Parcel in) {
            // Reads the same base fields in the order the base writeToParcel wrote them.
            return new GarmevelNotificationContent(in);
        }

        @Override
        public GarmevelNotificationContent[] newArray(int size) {
            return new GarmevelNotificationContent[size];
        }
    };
}
