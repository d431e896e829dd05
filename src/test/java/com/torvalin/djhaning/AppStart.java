/*
 * Runs either as a plain Java program or as a JUnit test. main runs the single test through JUnit
 * and exits with 0 or 1. The test builds an AppHost, finds the launcher activity through the
 * package manager, lets the app settle and prints a text dump of the screen. The dump measures and
 * lays out the track list itself at a fixed width so its rows exist, then flattens each row's text
 * views.
 */
package com.torvalin.djhaning;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: launches the manifest's MAIN/LAUNCHER activity in Robolectric, takes it
 * through create, start and resume, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            // Traces go to standard error, so standard output holds only the screen dump.
            System.err.println(failure.getTrace());
        }
        // The exit code lets a script tell success from failure, and exiting also ends the pool's
        // non-daemon threads, which would otherwise keep the JVM running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, postCreate, resume and visible in one
        // call.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // Lets the services and tasks started during launch finish before the screen is read.
        host.idle();
        System.out.println(screen(activity));
    }

    /** The title, each track row, the now-playing text and both times, one a line. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("title: ").append(activity.getTitle()).append('\n');
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Exactly 1080 wide and at most 20000 high, so the list lays out as many rows as fit
        // rather than one screen's worth.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append("row ").append(i).append(": ").append(texts(list.getChildAt(i))).append('\n');
        }
        return out.append("now playing: ").append(text(activity, R.id.track_title)).append('\n')
                .append("time: ").append(text(activity, R.id.time_current)).append(" / ")
                .append(text(activity, R.id.time_total)).toString();
    }

    /**
     * Depth first: a TextView gives its text, and a group joins its children's non-empty texts
     * with " | ". Any other view gives an empty string.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                if (!text.isEmpty()) {
                    out.append(out.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return out.toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
