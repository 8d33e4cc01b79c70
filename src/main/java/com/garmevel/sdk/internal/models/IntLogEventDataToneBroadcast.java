/*
 * Concrete data event that adds an iteration count to the hashed payload. Its CREATOR is what lets
 * Android rebuild the event from a Parcel.
 */
package com.garmevel.sdk.internal.models;

import android.os.Parcel;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

public class IntLogEventDataToneBroadcast extends IntLogEventData {

	int iterations;

	public IntLogEventDataToneBroadcast(@NotNull byte[] payload, int iterations, @NotNull DateTime timestamp, String installId, boolean loggedInBackground) {
		super(payload, timestamp, installId, loggedInBackground);
		this.iterations = iterations;
	}

	public IntLogEventDataToneBroadcast(Parcel in) {
		super(in);
		// iterations is written after every parent field, so it must be read last, once super(in)
		// has consumed the type, timestamp, install id, flag and payload.
		this.iterations = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(iterations);
	}

	/**
	 * Parcelable needs this static Creator to unparcel the concrete class and to size arrays of
	 * it.
	 */
	public static final Creator<IntLogEventDataToneBroadcast> CREATOR = new Creator<IntLogEventDataToneBroadcast>() {
		@Override
		public IntLogEventDataToneBroadcast createFromParcel(Parcel in) {
			return new IntLogEventDataToneBroadcast(in);
		}

		@Override
		public IntLogEventDataToneBroadcast[] newArray(int size) {
			return new IntLogEventDataToneBroadcast[size];
		}
	};
}
