package com.garmevel.sdk.internal.models;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

/**
 * Heard-data-tone event: the parent fields only, with the payload hashed.
 */
public class IntLogEventDataToneHeard extends IntLogEventData {

	public IntLogEventDataToneHeard(@NotNull byte[] payload, @NotNull DateTime timestamp, String installId, boolean loggedInBackground) {
		super(payload, timestamp, installId, loggedInBackground);
	}

	/**
	 * Returns 0 as the flags: the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
}
