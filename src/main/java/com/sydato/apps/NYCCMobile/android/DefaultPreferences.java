/*
 * Empty class with no fields or methods.
 */
package com.sydato.apps.NYCCMobile.android;

public class DefaultPreferences {
}
