package com.garmevel.sdk.exceptions;

/**
 * Thrown when a tone's payload fails validation, as in GarmevelTextTone.
 */
public class InvalidTonePayloadException extends Exception {
}
