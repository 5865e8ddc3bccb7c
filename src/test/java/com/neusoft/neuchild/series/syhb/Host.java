package com.neusoft.neuchild.series.syhb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.neusoft.neuchild.series.syhb.activity.MainActivity;
import com.neusoft.neuchild.series.syhb.activity.StartPageActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import storeserver.StoreServer;

/**
 * The part of Android that Robolectric leaves to a test (beside TestMainApplication's): the
 * activities and services the app starts, the downloads it hands the DownloadManager, and time
 * passing on the main looper while the app's worker threads run.
 */
public final class Host {
    /**
     * One controller per service class, reused so every later start reaches the same instance, as
     * on a device.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> mServices =
            new HashMap<Class<?>, ServiceController<? extends Service>>();
    private final Map<Activity, ActivityController<? extends Activity>> mActivities =
            new HashMap<Activity, ActivityController<? extends Activity>>();
    /**
     * Who started each activity opened by follow, so back can hand the result to it.
     */
    private final Map<Activity, Activity> mStarters = new HashMap<Activity, Activity>();
    /**
     * The intent each was started with; receiveResult matches the result to it.
     */
    private final Map<Activity, Intent> mRequests = new HashMap<Activity, Intent>();
    public final StoreServer store;
    public final Application app;

    public Host() throws Exception {
        store = StoreServer.shared();
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts the app from its launcher and returns the shelf the splash hands over to. */
    public MainActivity openShelf() throws Exception {
        Activity splash = launch(StartPageActivity.class, new Intent(Intent.ACTION_MAIN));
        // Lets the splash's delayed hand-over to the shelf happen.
        run(2500);
        MainActivity shelf = follow(splash);
        // Lets the shelf load its books from the store.
        run(1500);
        return shelf;
    }

    /** Opens an activity as the launcher or another app would. */
    public <A extends Activity> A launch(Class<A> activity, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(activity, intent).setup();
        mActivities.put(controller.get(), controller);
        return controller.get();
    }

    /** Opens the activity that the given one asked for last, or returns null when it asked for none. */
    @SuppressWarnings("unchecked")
    public <A extends Activity> A follow(Activity from) throws ClassNotFoundException {
        // This takes the intent off the queue: a second follow gets the next start, or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // An intent that names no component opens nothing here.
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        Class<A> activity = (Class<A>) Class.forName(intent.getComponent().getClassName());
        ActivityController<A> controller = Robolectric.buildActivity(activity, intent).setup();
        mActivities.put(controller.get(), controller);
        mStarters.put(controller.get(), from);
        mRequests.put(controller.get(), intent);
        return controller.get();
    }

    /**
     * Goes back from an activity opened by follow: it finishes (if it has not), its result reaches
     * the activity that opened it, which then comes to the front again.
     */
    public void back(Activity activity) throws InterruptedException {
        if (!activity.isFinishing()) {
            activity.finish();
        }
        // Only activities opened by launch or follow are known; any other throws here.
        mActivities.remove(activity).pause().stop().destroy();
        // A starter is only recorded for activities opened by follow.
        Activity from = mStarters.remove(activity);
        shadowOf(from).receiveResult(mRequests.remove(activity), shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
        ActivityController<? extends Activity> controller = mActivities.get(from);
        if (controller != null) {
            // Pausing and resuming runs the starter's onResume after its result arrived, as when
            // it returns to the front.
            controller.pause().resume();
        }
        run(500);
    }

    /** The user leaves an activity for the home screen and comes back to it. */
    public void leaveAndReturn(Activity activity) throws InterruptedException {
        mActivities.get(activity).pause().stop().restart().start().resume();
        run(500);
    }

    /** The user presses Back on an activity opened by launch: it finishes and is destroyed. */
    public void close(Activity activity) throws InterruptedException {
        activity.onBackPressed();
        mActivities.remove(activity).pause().stop().destroy();
        run(500);
    }

    /**
     * Does what the system's DownloadManager would: fetches each queued download into its
     * destination and announces that it completed.
     */
    public void finishDownloads() throws IOException {
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Ids are checked from 0 up to the request count inclusive; ids without a request give
        // null and are skipped.
        for (long id = 0; id <= shadowOf(manager).getRequestCount(); id++) {
            DownloadManager.Request request = shadowOf(manager).getRequest(id);
            // Finished downloads are skipped, so calling this twice fetches and announces each one
            // only once.
            if (request == null || shadowOf(request).getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
                continue;
            }
            File file = new File(shadowOf(request).getDestination().getPath());
            file.getParentFile().mkdirs();
            InputStream in = new URL(shadowOf(request).getUri().toString()).openStream();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            in.close();
            // Marked before the broadcast, so a receiver that checks the download already sees it
            // done.
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }

    /** Lets millis pass: main-looper tasks run, started services get their commands. */
    public void run(long millis) throws InterruptedException {
        // 20 ms steps with a real sleep each, so worker threads move on between looper runs:
        // run(500) is 25 steps and about half a second.
        for (long passed = 0; passed < millis; passed += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent intent;
            // Services started during a step get their command before the next step.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                startCommand(intent);
            }
            Thread.sleep(20);
        }
        // Runs whatever was posted during the last step and is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startCommand(Intent intent) throws InterruptedException {
        try {
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = mServices.get(service);
            if (controller == null) {
                controller = Robolectric.buildService(service, intent).create();
                mServices.put(service, controller);
            }
            controller.withIntent(intent).startCommand(0, 0);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
