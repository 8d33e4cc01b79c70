/*
 * Base for content items with an id, title and notification text, plus a preload flag and an
 * optional expiration. The constructor without a Date sets preloaded to false; the one with a Date
 * sets it to true. Subclasses write these base fields first in writeToParcel and read them first
 * through super(in), then handle their own fields, so both orders must stay in step.
 */
package com.garmevel.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.Date;

public abstract class GarmevelContent implements Parcelable {
    @NonNull
    private String id;
    @NonNull
    private String title;
    @NonNull
    private String notificationText;
    private boolean preloaded;
    private Date preloadExpiration;

    public GarmevelContent(@NonNull String id, @NonNull String notificationText, @NonNull String title) {
        this.id = id;
        this.title = title;
        this.notificationText = notificationText;
        this.preloaded = false;
    }

    public GarmevelContent(@NonNull String id, @NonNull String notificationText, @NonNull String title, Date preloadExpiration) {
        this.id = id;
        this.title = title;
        this.notificationText = notificationText;
        this.preloaded = true;
        this.preloadExpiration = preloadExpiration;
    }

    /**
     * Reads in the order writeToParcel writes: id, notificationText, title, the flag as an int,
     * then the expiration as a long.
     */
    public GarmevelContent (Parcel in) {
        this.id = in.readString();
        this.notificationText = in.readString();
        this.title = in.readString();
        this.preloaded = in.readInt() == 1;
        long expiration = in.readLong();
        // -1 is the marker for no date, so a Date whose getTime() is exactly -1 comes back as
        // null.
        if(expiration == -1) {
            this.preloadExpiration = null;
        } else {
            this.preloadExpiration = new Date(expiration);
        }
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getTitle() {
        return title;
    }

    @NonNull
    public String getNotificationText() {
        return notificationText;
    }

    public Date getPreloadExpiration() {
        return preloadExpiration;
    }

    public boolean isPreloaded() {
        return preloaded;
    }

    /**
     * GarmevelImageContent and GarmevelNotificationContent each return their own class here.
     */
    public abstract Class getClassType();

    /** Parcelable implementation details. */

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeString(getNotificationText());
        dest.writeString(getTitle());
        dest.writeInt(preloaded ? 1 : 0);
        // Writes -1 when there is no expiration, and the Parcel constructor maps that back to
        // null.
        dest.writeLong(preloadExpiration != null ? preloadExpiration.getTime() : -1);
    }

}
