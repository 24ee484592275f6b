/*
 * Holds this device's ANDROID_ID. The first use of the class must come after the application's
 * onCreate, or the context lookup fails.
 */
package com.teltavex.configurator.paid.update;

import android.provider.Settings;

public class LicenseManager {

    /**
     * This device's ANDROID_ID, read once when the class loads.
     */
    public static String deviceId = Settings.Secure.getString(KodiConfigurator.getAppContext().getContentResolver(),
            Settings.Secure.ANDROID_ID);
}
