/*
 * Content carrying a required image URL and an optional thumbnail URL on top of GarmevelContent.
 * The Parcel form is the base fields, then imageUrl, then thumbnailUrl. The Parcel constructor
 * reads them back in that order after super. The constructor taking a Date marks the item
 * preloaded through the base class.
 */
package com.garmevel.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Date;

public class GarmevelImageContent extends GarmevelContent implements Parcelable {
    @NonNull
    private String imageUrl;
    @Nullable
    private String thumbnailUrl;

    public GarmevelImageContent(@NonNull String id, @NonNull String notificationText, @NonNull String title, @NonNull String imageUrl, @Nullable String thumbnailUrl){
        super(id, notificationText, title);
        this.imageUrl = imageUrl;
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * Same as the first constructor, but it goes through the base constructor that sets preloaded
     * to true and stores the expiration.
     */
    public GarmevelImageContent(@NonNull String id, @NonNull String notificationText, @NonNull String title, @NonNull String imageUrl, @Nullable String thumbnailUrl, @NonNull Date preloadExpiration){
        super(id, notificationText, title, preloadExpiration);
        this.imageUrl = imageUrl;
        this.thumbnailUrl = thumbnailUrl;
    }

    @NonNull
    public String getImageUrl() {
        return imageUrl;
    }

    @Nullable
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /** Parcelable implementation details. */

    public int describeContents() { return  0; }

    /**
     * super(in) must consume the base fields first, so the two strings that follow line up with
     * what writeToParcel appended.
     */
    public GarmevelImageContent(Parcel in){
        super(in);
        this.imageUrl = in.readString();
        this.thumbnailUrl = in.readString();
    }

    public Class getClassType(){
        return GarmevelImageContent.class;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(getImageUrl());
        // thumbnailUrl may be null. Parcel.writeString accepts null, and readString returns it as
        // null.
        dest.writeString(getThumbnailUrl());
    }

    public static Parcelable.Creator<GarmevelImageContent> CREATOR = new Parcelable.Creator<GarmevelImageContent>() {
        @Override
        public GarmevelImageContent createFromParcel(Parcel in) {
            return new GarmevelImageContent(in);
        }

        @Override
        public GarmevelImageContent[] newArray(int size) {
            return new GarmevelImageContent[size];
        }
    };
}
