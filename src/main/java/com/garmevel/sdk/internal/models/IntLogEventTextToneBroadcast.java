/*
 * Concrete text event that adds an iteration count to the hashed text payload. Its CREATOR lets
 * Android recreate the event from a Parcel.
 */
package com.garmevel.sdk.internal.models;

import android.os.Parcel;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

public class IntLogEventTextToneBroadcast extends IntLogEventText {

	protected int iterations;

	/**
	 * The parent constructor hashes the text, so the object does not keep the original string.
	 */
	public IntLogEventTextToneBroadcast(@NotNull String text, int iterations, @NotNull DateTime timestamp, String installId, boolean loggedInBackground) {
		super(text, timestamp, installId, loggedInBackground);
		this.iterations = iterations;
	}

	public IntLogEventTextToneBroadcast(Parcel in) {
		super(in);
		// The count is the last value written, so it is read only after super(in) has read the
		// base fields and the payload.
		this.iterations = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(this.iterations);
	}

	public static final Creator<IntLogEventTextToneBroadcast> CREATOR = new Creator<IntLogEventTextToneBroadcast>() {
		@Override
		public IntLogEventTextToneBroadcast createFromParcel(Parcel in) {
			return new IntLogEventTextToneBroadcast(in);
		}

		@Override
		public IntLogEventTextToneBroadcast[] newArray(int size) {
			return new IntLogEventTextToneBroadcast[size];
		}
	};

}
