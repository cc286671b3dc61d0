/*
 * Static lookups over the app's resources. activity_000_classes and activity_000_titles are read
 * as parallel arrays, so a key from getActivityKey picks the matching title in getActivityName.
 */
package com.evvono.quran.Pashto.translation;

import android.content.Context;

import java.util.Arrays;

/**
 * Looks up the app's label and the screens listed in activity_000_classes with their titles.
 */
public final class ResourceHelper {

    private ResourceHelper() {
    }

    /**
     * The resource id of the app's label.
     */
    public static int getAppLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelId) {
        return context.getString(labelId);
    }

    /**
     * The screen's position in activity_000_classes, or -1.
     */
    public static int getActivityKey(Context context, String className) {
        // If a class name is listed twice, its first position wins. An unlisted name gives -1.
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
    }

    /**
     * The title of the screen at that position, or "".
     */
    public static String getActivityName(Context context, int key) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // The bounds check turns -1, or a key past the end of the titles, into "". For example,
        // key 5 with three titles gives "".
        return key >= 0 && key < titles.length ? titles[key] : "";
    }
}
