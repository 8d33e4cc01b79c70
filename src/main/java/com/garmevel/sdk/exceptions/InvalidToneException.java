/*
 * Checked exception with no members; callers tell it apart by type.
 */
package com.garmevel.sdk.exceptions;

public class InvalidToneException extends Exception {
}
