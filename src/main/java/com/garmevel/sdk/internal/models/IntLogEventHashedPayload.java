/*
 * Replaces an event payload with the lowercase hex of its SHA-256 digest, so only the digest is
 * stored and parcelled. The parcel constructor reads the digest text back directly without hashing
 * again.
 */
package com.garmevel.sdk.internal.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

public abstract class IntLogEventHashedPayload extends IntLogEvent implements Parcelable {
	public String payload;

	public IntLogEventHashedPayload(@NotNull String type, @NotNull byte[] payload, @NotNull DateTime timestamp, String installId, boolean loggedInBackground) {
		super(type, timestamp, installId, loggedInBackground);
		// A 32-byte SHA-256 digest becomes a 64-character string.
		this.payload = bytesToHex(hashData(payload));
	}

	public IntLogEventHashedPayload(Parcel in) {
		super(in);
		this.payload = in.readString();
	}

	protected static final char[] hexArray = "0123456789abcdef".toCharArray();

	/**
	 * Each byte yields two characters, high nibble first; for example 0xAB is 171, 171 >>> 4 is
	 * 10, giving 'a', and 171 & 0x0F is 11, giving 'b'.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// Masking with 0xFF turns a negative byte such as -1 into 255, so the shifted index
			// stays between 0 and 15.
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	static byte[] hashData(byte[] bytesToSend){
		MessageDigest digester = null;
		try {
			digester = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		digester.update(bytesToSend);
		return digester.digest();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(this.payload);
	}
}
