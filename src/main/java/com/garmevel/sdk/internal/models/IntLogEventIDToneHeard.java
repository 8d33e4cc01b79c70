/*
 * Event of type "id" that records a detected tone by its id, its start and end indexes, and a
 * duration. Its parcel layout appends those four values after the base fields, and CREATOR
 * rebuilds the event from that layout.
 */
package com.garmevel.sdk.internal.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

public class IntLogEventIDToneHeard extends IntLogEvent implements Parcelable {
	public static final String LOG_TYPE = "id";

	protected long id;
	protected double duration;
	protected int startIndex;
	protected int endIndex;

	public IntLogEventIDToneHeard(long id, int startIndex, int endIndex, double length, @NotNull DateTime timestamp, String installId, boolean loggedInBackground) {
		super(IntLogEventIDToneHeard.LOG_TYPE, timestamp, installId, loggedInBackground);
		this.id = id;
		// The length is divided by 1000 before it is stored, so a length of 2500 is stored as 2.5.
		this.duration = (length/1000);
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	/**
	 * Reads the id, duration, start and end in the same order writeToParcel writes them, after
	 * super(in) has read the base fields.
	 */
	public IntLogEventIDToneHeard(Parcel in) {
		super(in);
		this.id = in.readLong();
		this.duration = in.readDouble();
		this.startIndex = in.readInt();
		this.endIndex = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(this.id);
		dest.writeDouble(this.duration);
		dest.writeInt(this.startIndex);
		dest.writeInt(this.endIndex);
	}

	public static final Creator<IntLogEventIDToneHeard> CREATOR = new Creator<IntLogEventIDToneHeard>() {
		@Override
		public IntLogEventIDToneHeard createFromParcel(Parcel in) {
			return new IntLogEventIDToneHeard(in);
		}

		@Override
		public IntLogEventIDToneHeard[] newArray(int size) {
			return new IntLogEventIDToneHeard[size];
		}
	};

}
