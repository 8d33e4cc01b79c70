/*
 * Holds a text payload for a tone. The constructor rejects text that has non-ASCII characters, is
 * empty, or is over 255 bytes. The payload length gives the tone duration. The text is written to
 * a parcel as one string and read back by the Parcel constructor.
 */
package com.garmevel.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.garmevel.sdk.exceptions.InvalidTonePayloadException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class GarmevelTextTone extends GarmevelTone implements Parcelable {

    private String text;


    public String getText() { return this.text; }

    public GarmevelTextTone(String text)
            throws InvalidTonePayloadException {

        /*  assert text is ASCII characters only  */
        CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();
        // The encoder check runs first, so the byte-length test below only sees ASCII text.
        if (!asciiEncoder.canEncode(text)) {
            throw new InvalidTonePayloadException();
        }

        /*  assert length is between 1 and 255  */

        try {
            // For ASCII text, the byte count equals the character count, so this keeps the length
            // within 1 to 255 inclusive.
            if (text.getBytes("US-ASCII").length > 255 || text.length() <= 0) {
                throw new InvalidTonePayloadException();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        this.text = text;
    }

    public GarmevelTextTone(Parcel in) {
        this.text = in.readString();
    }

    @Override
    public long calculateToneDuration() {
        // Grows linearly with text length; for example "hi" gives 1280 + 40 * (6 * 2) = 1760.
        return 1280 + 40 * (6 * this.text.length());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static Creator<GarmevelTextTone> CREATOR = new Creator<GarmevelTextTone>() {
        @Override
        public GarmevelTextTone createFromParcel(Parcel in) {
            return new GarmevelTextTone(in);
        }

        @Override
        public GarmevelTextTone[] newArray(int size) {
            return new GarmevelTextTone[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.text);
    }
}
