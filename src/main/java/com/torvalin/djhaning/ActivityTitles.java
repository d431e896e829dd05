/*
 * Resolves a display title for an activity picked by its position in the
 * R.array.activity_000_classes list, using the label the package manager reports for that
 * component. An index outside the list, or a class the package manager cannot find, falls back to
 * the application's own label.
 */
package com.torvalin.djhaning;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityTitles {
    private ActivityTitles() { }

    /**
     * The manifest label of the activity at classIndex of R.array.activity_000_classes; the app's
     * label when the index is not in the list.
     */
    public static String getTitle(Context context, int classIndex) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (classIndex >= 0 && classIndex < classes.length) {
            try {
                // The array holds class names relative to the package, so an entry "MainActivity"
                // in package p becomes the component p.MainActivity.
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[classIndex]);
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException ex) {
                // falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
