/*
 * Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability (not
 * served here). Play services reports itself missing (SERVICE_MISSING) unless a test sets another
 * result with setAvailability.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();
    private static volatile int availability = ConnectionResult.SERVICE_MISSING;

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /** Sets what isGooglePlayServicesAvailable answers (tests only). */
    public static void setAvailability(int result) {
        availability = result;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // The context is ignored; the real library checks the Play services installed on the
        // device.
        return availability;
    }

    /** Missing, outdated, disabled and invalid installs are the ones a user can resolve. */
    public boolean isUserResolvableError(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_INVALID:
                return true;
            default:
                return false;
        }
    }
}
