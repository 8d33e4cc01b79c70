package com.google.android.gms.gcm;

/**
 * Stand-in for Google's GCM client class (play-services-gcm is not served): only the token scope
 * that the app asks InstanceID for.
 */
public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
