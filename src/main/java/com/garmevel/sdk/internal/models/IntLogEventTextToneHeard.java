package com.garmevel.sdk.internal.models;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

/**
 * Heard-text-tone event: the parent fields only, with the text hashed.
 */
public class IntLogEventTextToneHeard extends IntLogEventText {

	public IntLogEventTextToneHeard(@NotNull String text, @NotNull DateTime timestamp, String installId, boolean loggedInBackground) {
		super(text, timestamp, installId, loggedInBackground);
	}

	/**
	 * Returns 0 as the flags: the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
}
