/*
 * Holds a data tone's payload of 1 to 255 bytes and estimates its playing time from the length. It
 * goes to a Parcel as the length followed by the bytes.
 */
package com.garmevel.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.garmevel.sdk.exceptions.InvalidTonePayloadException;

public class GarmevelDataTone extends GarmevelTone implements Parcelable {
    private byte[] data;

    public GarmevelDataTone(byte[] data) throws InvalidTonePayloadException {
        // Empty arrays and arrays over 255 bytes are rejected. A null array throws
        // NullPointerException here instead.
        if(data.length > 255 || data.length <= 0 )
            throw new InvalidTonePayloadException();

        this.data = data;
    }

    public byte[] getData()
    {
        return data;
    }

    /**
     * @return the estimated duration of this tone in ms, based on the payload length.
     */
    public long calculateToneDuration(){
        // A 10-byte payload gives 1280 + 40 * 60 = 3680 ms, and 255 bytes gives 62480 ms.
        return 1280 + (40 * (data.length * 6));
    }

    /** Parcelable implementation details. */

    public int describeContents() {
            return 0;
    }

    /**
     * This path skips the 1-to-255 check and accepts whatever length was written.
     */
    public GarmevelDataTone(Parcel in){
        this.data = new byte[in.readInt()];
        in.readByteArray(this.data);
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(data.length);
        dest.writeByteArray(data);
    }

    public static Parcelable.Creator<GarmevelDataTone> CREATOR = new Parcelable.Creator<GarmevelDataTone>() {
        @Override
        public GarmevelDataTone createFromParcel(Parcel in) {
            return new GarmevelDataTone(in);
        }

        @Override
        public GarmevelDataTone[] newArray(int size) {
            return new GarmevelDataTone[size];
        }
    };
}
