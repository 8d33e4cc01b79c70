package com.garmevel.sdk.exceptions;

/**
 * An <tt>Exception</tt> that should be thrown when the SDK requires an <tt>AudioRecord</tt>
 * object, and it is unavailable.
 */
public class RecordingUnavailableException extends Exception {
}
