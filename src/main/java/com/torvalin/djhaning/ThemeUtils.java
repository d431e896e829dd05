/*
 * Resolves theme attributes to resource ids, derived themes and colour ints. Every colour lookup
 * ends in the three-argument getColor, which accepts an inline colour or a colour resource and
 * otherwise returns the caller's fallback.
 */
package com.torvalin.djhaning;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes. -1 stands for a colour the theme does not give.
 */
public final class ThemeUtils {
    private ThemeUtils() { }

    public static int getThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        // A result of 0 means the theme does not set the attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Resources.Theme resolveTheme(Context context, int resId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying the context's theme first makes the style an overlay on that theme, rather than
        // a theme built from the style alone.
        theme.setTo(context.getTheme());
        theme.applyStyle(resId, true);
        return theme;
    }

    public static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, R.attr.colorPrimary, -1);
    }

    public static int getSecondaryColor(Resources.Theme theme, int fallback) {
        return getColor(theme, R.attr.colorAccent, fallback);
    }

    public static int getColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, -1);
    }

    public static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!theme.resolveAttribute(attr, value, true)) {
            return fallback;
        }
        // An inline colour arrives in data, while a reference to a colour resource arrives as
        // resourceId.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? theme.getResources().getColor(value.resourceId, theme) : fallback;
    }
}
