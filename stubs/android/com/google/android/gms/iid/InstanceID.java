/*
 * Stand-in for Google Play services' com.google.android.gms.iid.InstanceID (not served here).
 * No push token is issued: getToken fails with IOException, as the library does when Play
 * services is unavailable, unless a test has set a token with setToken.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class InstanceID {
    private static InstanceID instance;
    private static volatile String token = null;

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID();
        }
        return instance;
    }

    /** Sets the token getToken hands out; null means none is issued (tests only). */
    public static void setToken(String newToken) {
        token = newToken;
    }

    /**
     * The same token for every sender and scope, unlike the library.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String result = token;
        if (result == null) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        return result;
    }
}
