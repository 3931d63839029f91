package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's MenuItemCompat as the app's obfuscated build names it (g): b expands an
 * item's action view (the refresh spinner), a collapses it, handed on to the platform's MenuItem.
 */
public final class g {
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
