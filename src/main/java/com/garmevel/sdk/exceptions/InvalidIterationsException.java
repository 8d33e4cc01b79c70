/*
 * Checked exception with no members; only its type signals the failure.
 */
package com.garmevel.sdk.exceptions;

public class InvalidIterationsException extends Exception {
}
