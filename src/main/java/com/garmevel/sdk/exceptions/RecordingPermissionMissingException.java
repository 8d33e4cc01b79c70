package com.garmevel.sdk.exceptions;

/**
 * An <tt>Exception</tt> that should be thrown when the app does not have
 * RECORD_AUDIO permission when trying to perform a recording-based action.
 */
public class RecordingPermissionMissingException extends Exception {
}
