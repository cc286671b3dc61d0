/*
 * Looks up this app's own version name through the package manager, for display.
 */
package com.evvono.quran.Pashto.translation;

import android.content.Context;
import android.content.pm.PackageManager;

public final class VersionInfo {

    /**
     * The versionName of this package, or "" when the package manager does not know it.
     */
    public static String getVersionName(Context context) {
        try {
            // Flag 0 asks for no extra package details; only versionName is read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
