/*
 * Application subclass that adds nothing to MyApplication.
 */
package com.sydato.apps.NYCCMobile.android;

import com.bridania.master.MyApplication;

public class ThisApplication  extends MyApplication{
}
