/*
 * Event whose payload is a raw byte array, with its type fixed to "data". The parent hashes the
 * bytes, and only the hex digest is kept and parcelled.
 */
package com.garmevel.sdk.internal.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

public abstract class IntLogEventData extends IntLogEventHashedPayload implements Parcelable {


	public IntLogEventData(@NotNull byte[] payload, @NotNull DateTime timestamp, String installId, boolean loggedInBackground) {
		super("data", payload, timestamp, installId, loggedInBackground);
	}

	public IntLogEventData(Parcel in) {
		super(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}
}
