/*
 * Gives each test a fresh, process-like state in its constructor, after which tests drive the app
 * through idle, which loops until nothing is pending. Services live in one map keyed by class, so
 * a start and a bind for the same class reach the same instance. Bind intents are kept in a static
 * identity set so that deliver can skip them. AsyncTasks run on a thread pool, and a count of
 * running tasks tells idle when that work has ended. rowMenuItem and the ManagedDialogs shadow let
 * tests work the activity's long-press menu and its dialogs.
 */
package com.torvalin.djhaning;

import static org.robolectric.Shadows.shadowOf;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Android's part of running the app under Robolectric, which records startService and
 * bindService but creates no service: creates each service the app starts or binds (once, kept
 * alive), delivers each started intent to it, answers bindService with the service's own binder,
 * and runs the main looper, the services' worker threads and AsyncTasks until the app is quiet.
 * Its two shadows (robolectric.properties) give Android's behaviour where Robolectric's differs:
 * a bind intent is no start, and managed dialogs are shown, removed and restored.
 */
public final class AppHost {
    /** Records bind intents, which Robolectric also lists as started services. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class BindRecorder extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            // The set keeps this exact object, and deliver drops it when it later comes back from
            // the started-service list.
            bindIntents.add(intent);
            // Robolectric's own handling still runs, so the connection receives the binder that
            // bindable registered for the intent.
            return super.bindService(intent, connection, flags);
        }
    }

    /** Android's managed dialogs: Robolectric's removeDialog does not dismiss, nothing is restored. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // Calls Activity's real showDialog instead of the shadow's, so Android's
            // managed-dialog code creates, keeps and shows the dialog.
            return reflector(RealActivity.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void showDialog(int id) {
            // Routed through the two-argument form, so both overloads reach the real code.
            showDialog(id, null);
        }

        @Implementation
        protected void removeDialog(int id) {
            // The real removeDialog dismisses the dialog and forgets it, so a later showDialog
            // creates it anew.
            reflector(RealActivity.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface RealActivity {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }
    }

    /**
     * An identity set: only the very object passed to bindService matches. It is static because
     * Robolectric creates the shadow, which holds no link to an AppHost.
     */
    private static final Set<Intent> bindIntents = Collections.newSetFromMap(new IdentityHashMap<>());

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class. Each is created on first use and never destroyed by this
     * host.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Incremented before the task is handed to the pool and decremented when it ends, so idle
     * never reads zero while a task is still waiting for a thread.
     */
    private final AtomicInteger runningTasks = new AtomicInteger();
    private final ExecutorService taskThreads = Executors.newCachedThreadPool();
    /**
     * Grows by one with each delivered start, so every onStartCommand call gets a new id.
     */
    private int startId;

    public AppHost() {
        // Each test runs as a new process would: the app's static state starts empty.
        bindIntents.clear();
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "cacheMaps");
        clearStatic(Audio567582_PlaylistManager.class, "currentPlaylist");
        clearStatic(AudioService.class, "instance");
        Playlist.refreshState();
        // A device's shared storage is mounted; Robolectric's starts removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run on real pool threads instead of a paused queue, and each is counted in
        // runningTasks while it runs.
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            runningTasks.incrementAndGet();
            taskThreads.execute(() -> {
                try {
                    command.run();
                } finally {
                    runningTasks.decrementAndGet();
                }
            });
        });
        // Robolectric answers bindService only with a binder registered beforehand for the
        // bind intent, so the services the app binds are created here.
        bindable(AudioService.class, "com.torvalin.djhaning.audio.action.START");
        bindable(AudioCacheService.class, "com.torvalin.djhaning.AudioCache.action.START");
    }

    /**
     * Creates the service now, because its onBind result must be registered for this
     * action-and-class intent before the app binds.
     */
    private void bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(type).onBind(intent));
    }

    /** The entry of that group in the menu that a long press on the row builds, or null. */
    public static MenuItem rowMenuItem(Audio567582 activity, int position, int group) {
        RecyclerView list = activity.recyclerView;
        // The row is scrolled to, and pressed once the next frame has laid it out.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // The layout pass above is what creates the holder for this row.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Fills the menu as a long press would, through the view's context-menu callbacks.
        row.itemView.createContextMenu(menu);
        // Returns the first item of the group, so a group with several entries yields only the
        // earliest.
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        // Builds and creates the service with Robolectric on the first request. Later calls for
        // the same class return that same instance, so bindable, deliver and the tests all share
        // it.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create().get());
    }

    /** Runs everything the app has started until nothing more is due. */
    public void idle() {
        // The loop gets twenty seconds in total before it gives up and fails.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            // Runs everything posted to the main looper, which may start services or post more
            // work.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
                // A delivery may queue further work, so the loop starts again from the main
                // looper.
                continue;
            }
            // Only IntentServices have a worker looper; workerLooper returns null for the others,
            // and they are skipped.
            for (Service service : services.values()) {
                Looper looper = workerLooper(service);
                if (looper != null) {
                    // Returns once the worker has handled everything queued before this call.
                    shadowOf(looper).idle();
                }
            }
            // Quiet means no AsyncTask running, nothing posted on the main looper and no start
            // waiting. Any work that a worker posts back is run by the next pass.
            if (runningTasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()
                    && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
            try {
                // A short pause lets the pool threads make progress before the next poll.
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                // Restoring the interrupt flag and returning leaves the interrupt visible to the
                // test.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // Reached only when the deadline passes without a quiet pass.
        throw new AssertionError("the app did not get quiet");
    }

    private void deliver(Intent intent) {
        // A bind intent is not delivered as a start, and it is removed from the set once matched.
        if (bindIntents.remove(intent)) {
            return;
        }
        try {
            // The explicit component names the service class; service() creates the service if
            // this is its first delivery.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // Flags of 0 mark a first delivery, not a redelivery or a retry.
            service(type.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * Sets a static field to null by reflection, whatever its visibility. A misspelt name fails
     * the test at once.
     */
    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    private static Looper workerLooper(Service service) {
        if (!(service instanceof IntentService)) {
            return null;
        }
        try {
            // Reads the worker looper that IntentService keeps in a private field, so idle can run
            // that thread's queue.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }
}
