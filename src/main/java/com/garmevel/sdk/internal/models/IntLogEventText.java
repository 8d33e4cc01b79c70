/*
 * Event of type "text" whose string is encoded as US-ASCII bytes before hashing, so the stored
 * payload is the digest of those bytes.
 */
package com.garmevel.sdk.internal.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

public abstract class IntLogEventText extends IntLogEventHashedPayload implements Parcelable {

	public IntLogEventText(@NotNull String text, @NotNull DateTime timestamp, String installId, boolean loggedInBackground) {
		// Characters outside ASCII are replaced during encoding, so texts that differ only in such
		// characters can hash alike.
		super("text", text.getBytes(Charset.forName("US-ASCII")), timestamp, installId, loggedInBackground);
	}

	public IntLogEventText(Parcel in) {
		super(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}
}
