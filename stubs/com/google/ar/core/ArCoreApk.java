/*
 * Stand-in for ARCore's availability check (ARCore is not served here). The 3D map draws through
 * the Sceneform stand-in, so AR counts as installed. Called members only.
 */
package com.google.ar.core;

import android.content.Context;

public class ArCoreApk {
    private static final ArCoreApk instance = new ArCoreApk();

    public enum Availability {
        SUPPORTED_INSTALLED;

        public boolean isTransient() { return false; }
        public boolean isSupported() { return true; }
    }

    public static ArCoreApk getInstance() { return instance; }

    public Availability checkAvailability(Context context) { return Availability.SUPPORTED_INSTALLED; }
}
