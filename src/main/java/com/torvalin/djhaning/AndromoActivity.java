/*
 * Base activity that builds every screen in one fixed order: the subclass sets its layout, the
 * base wires up the toolbar when the subclass enables it, and only then are the toolbar theme's
 * colours passed back through onToolbarSwatchReady. The remaining methods are defaults that
 * subclasses override to opt into the toolbar, up navigation, menus, ads and analytics naming.
 * With nothing overridden there is no toolbar, no up arrow and an empty parent list.
 */
package com.torvalin.djhaning;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view and the toolbar, then hands the toolbar
 * theme's colours to the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    public static class NavigationHelper {
        /**
         * True when the manifest names a parent for the activity, so the up button can reach it.
         */
        public static boolean isParentReachable(Activity activity, String style) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the toolbar lookup, because R.id.toolbar is searched for in the layout
        // this call installs.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The base isParentReachable returns false, so the up arrow appears only for
                // subclasses that override it.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }

        // The swatch (the bar's colour and the colour of text on it) is handed over once the
        // subclass's onCreate has built its views. -1 stands for a colour the toolbar theme does
        // not give.
        int themeResId = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
        // A toolbar_theme attribute that resolves to no resource (0) falls back to the activity's
        // own theme, so the swatch is always read from some theme.
        final Resources.Theme theme = themeResId != 0 ? ThemeUtils.resolveTheme(this, themeResId) : getTheme();
        // Posting to the main looper defers the call until the current message, including the
        // subclass's whole onCreate, has finished.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onToolbarSwatchReady(ThemeUtils.getPrimaryColor(theme), ThemeUtils.getColor(theme, android.R.attr.textColorPrimary, -1));
            }
        });
    }

    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) { }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() { }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Falls back to the activity's current title text as the name reported to analytics.
     */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }
}
