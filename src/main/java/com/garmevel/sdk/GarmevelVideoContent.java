package com.garmevel.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.Date;

/**
 * Content item that carries a video URL on top of the base id, notification text and title.
 */
@SuppressWarnings("unused")
public class GarmevelVideoContent extends GarmevelContent implements Parcelable {

    @NonNull
    private String videoUrl;

    /**
     * Creates a piece of content that represents video content.
     * @param id Free-form String identifier for the content
     * @param notificationText A user-friendly notification text for the content
     * @param title A user-friendly title for the content
     * @param videoUrl URL of the video for the content
     */
    public GarmevelVideoContent(@NonNull String id,
                             @NonNull String notificationText,
                             @NonNull String title,
                             @NonNull String videoUrl) {
        super(id, notificationText, title);
        this.videoUrl = videoUrl;
    }

    /**
     * Same as the four-argument form, but the base content is built with an activation date.
     */
    public GarmevelVideoContent(@NonNull String id,
                             @NonNull String notificationText,
                             @NonNull String title,
                             @NonNull String videoUrl,
                             @NonNull Date activateOn) {
        super(id, notificationText, title, activateOn);
        this.videoUrl = videoUrl;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class getClassType() {
        return GarmevelVideoContent.class;
    }

    @NonNull
    public String getVideoUrl() {
        return videoUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must read in exactly the order writeToParcel writes: base fields first, then the URL.
     */
    public GarmevelVideoContent(Parcel in) {
        super(in);
        this.videoUrl = in.readString();
    }

    public static final Parcelable.Creator<GarmevelVideoContent> CREATOR = new Parcelable.Creator<GarmevelVideoContent>() {
        @Override
        public GarmevelVideoContent createFromParcel(Parcel in) {
            return new GarmevelVideoContent(in);
        }

        @Override
        public GarmevelVideoContent[] newArray(int size) {
            return new GarmevelVideoContent[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first so the Parcel constructor can hand the parcel to super before
        // reading the URL.
        super.writeToParcel(dest, flags);
        dest.writeString(this.getVideoUrl());
    }
}
