package com.garmevel.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.Date;

/**
 * Content item that carries a web URL on top of the base id, notification text and title.
 */
@SuppressWarnings("unused")
public class GarmevelWebContent extends GarmevelContent implements Parcelable {

    @NonNull
    private String url;

    /**
     * Creates a piece of content that represents web content.
     * @param id Free-form String identifier for the content
     * @param notificationText A user-friendly notification text for the content
     * @param title A user-friendly title for the content
     * @param url URL of web content for the content
     */
    public GarmevelWebContent(@NonNull String id,
                           @NonNull String notificationText,
                           @NonNull String title,
                           @NonNull String url) {
        super(id, notificationText, title);
        this.url = url;
    }

    /**
     * Same as the four-argument form, but the base content is built with an activation date.
     */
    public GarmevelWebContent(@NonNull String id,
                           @NonNull String notificationText,
                           @NonNull String title,
                           @NonNull String url,
                           @NonNull Date activateOn) {
        super(id, notificationText, title, activateOn);
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class getClassType() {
        return GarmevelWebContent.class;
    }

    @NonNull
    public String getUrl() { return url; }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must read in exactly the order writeToParcel writes: base fields first, then the URL.
     */
    public GarmevelWebContent(Parcel in) {
        super(in);
        this.url = in.readString();
    }

    public static Parcelable.Creator<GarmevelWebContent> CREATOR = new Parcelable.Creator<GarmevelWebContent>() {
        @Override
        public GarmevelWebContent createFromParcel(Parcel in) {
            return new GarmevelWebContent(in);
        }

        @Override
        public GarmevelWebContent[] newArray(int size) {
            return new GarmevelWebContent[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first so the Parcel constructor can hand the parcel to super before
        // reading the URL.
        super.writeToParcel(dest, flags);
        dest.writeString(this.getUrl());
    }
}
