package com.talvalia.anna.tamer.hossny2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the current theme's attributes.
 */
public class ThemeUtils {
    /** The colour an attribute of the context's theme holds, 0 when it holds none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The resource (such as a theme) an attribute of the context's theme refers to, 0 when none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE
                ? value.data : 0);
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The colour of text drawn in the theme. */
    public static int getActiveColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /** The colour of secondary text in the theme, or the active colour where it has none. */
    public static int getInactiveColor(Context themedContext, int activeColor) {
        int color = resolveColor(themedContext, android.R.attr.textColorSecondary);
        return (color != 0 ? color : activeColor);
    }
}
