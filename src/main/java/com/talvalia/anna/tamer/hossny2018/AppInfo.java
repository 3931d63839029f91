package com.talvalia.anna.tamer.hossny2018;

import android.content.Context;

/**
 * The app's own name.
 */
public class AppInfo {
    /** The string resource of the app's label in its manifest, 0 when it has none. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name: the string resource, or the app's label where that is not a resource. */
    public static String getAppName(Context context, int nameRes) {
        return (nameRes > 0 ? context.getString(nameRes)
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())));
    }
}
