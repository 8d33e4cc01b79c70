/*
 * Checked exception with no fields; it carries no message or cause.
 */
package com.garmevel.sdk.exceptions;

public class InvalidConfigurationException extends Exception {
}
