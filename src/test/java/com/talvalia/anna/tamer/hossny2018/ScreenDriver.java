/*
 * Sets up Robolectric so an audio screen can be driven from a test the way a user and the system
 * would drive it. The constructor fixes every media file at 60 s, runs AsyncTasks inline and
 * creates one player service whose binder answers every bind to AudioService. open goes through
 * the launcher, builds a new cache service for each opening and sets up the activity; close tears
 * down both. run must follow each user action, since started services and posted work only happen
 * when it pumps them, and rows, tap, click and contextMenu all read or act on the screen open at
 * the time.
 */
package com.talvalia.anna.tamer.hossny2018;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Drives an audio screen as a user does: opens it from the launcher, and runs the services it starts and binds
 * as Android would (the player and the cache bound and started, the IntentServices handling their intents).
 */
class ScreenDriver<A extends Activity> {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One player lives for the whole driver, so its state, such as the playing track and the
     * modes, survives when the screen is closed and opened again.
     */
    final ServiceController<AudioService> player;
    /**
     * Replaced on every open and destroyed on close, so a test that reopens the screen gets a
     * different cache service instance.
     */
    ServiceController<AudioCacheService> cache;
    private final Class<A> screenClass;
    private final int titleRes;
    ActivityController<A> screen;

    ScreenDriver(Class<A> screenClass, int titleRes) {
        this.screenClass = screenClass;
        this.titleRes = titleRes;
        // Each source is reported as 60000 ms long with no preparation delay, which the screen
        // shows as a total time of "1:00".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Running tasks on the calling thread means background work such as reading tags finishes
        // before the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        player = Robolectric.buildService(AudioService.class).create();
        // The player is created but never bound here; binding only hands the screen this binder,
        // and the service is started only when run sees a start intent for it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.get().onBind(null));
    }

    /** Opens the screen from the launcher. */
    A open() {
        Intent intent = LauncherTest.open(LauncherTest.launch(), titleRes);
        // Fails early if the launcher entry for the title opens some other screen than the one
        // this driver was made for.
        assertEquals(screenClass.getName(), intent.getComponent().getClassName());
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // The cache binder is registered before setup, so binds made while the activity starts are
        // answered by this opening's cache.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        screen = Robolectric.buildActivity(screenClass, intent).setup();
        run();
        return screen.get();
    }

    /** Leaves the screen; the cache service, which only the screen binds, ends with it as Android ends it. */
    void close() {
        // The activity is taken down completely before its cache service is destroyed, and run
        // then delivers whatever the teardown posted or started.
        screen.pause().stop().destroy();
        cache.destroy();
        run();
    }

    /** Lets the app run: delivers what is posted and broadcast, and runs the services it starts. */
    void run() {
        // Each round first idles the main looper, which delivers posted work and broadcasts that
        // may start services, then handles a single started service. The loop ends once no service
        // is waiting, or after 50 rounds, which stops intents that keep starting each other from
        // looping forever.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            try {
                Class<?> service = Class.forName(started.getComponent().getClassName());
                if (service == AudioService.class) {
                    // Start intents for the player go to the single shared controller, so
                    // onStartCommand always reaches the instance the screen is bound to.
                    player.withIntent(started).startCommand(0, 0);
                } else if (IntentService.class.isAssignableFrom(service)) {
                    // Each IntentService intent gets a new service instance, created with that
                    // intent, just as the system would. onHandleIntent is protected, so it is
                    // looked up on the service class itself and called through reflection; a
                    // subclass that only inherits it throws NoSuchMethodException, which surfaces
                    // as an AssertionError. Services of any other kind are taken off the queue and
                    // dropped.
                    IntentService handler = Robolectric.buildService(service.asSubclass(IntentService.class), started)
                            .create().get();
                    Method onHandleIntent = service.getDeclaredMethod("onHandleIntent", Intent.class);
                    onHandleIntent.setAccessible(true);
                    onHandleIntent.invoke(handler, started);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    List<TextView> rows() {
        // The rows are the TextView children of the RecyclerView's first child, so index 0 is the
        // first row laid out and a row that is not laid out cannot be reached.
        ViewGroup rows = (ViewGroup) ((RecyclerView) screen.get().findViewById(R.id.recycler)).getChildAt(0);
        List<TextView> list = new ArrayList<TextView>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            list.add((TextView) rows.getChildAt(i));
        }
        return list;
    }

    List<String> titles() {
        List<String> titles = new ArrayList<String>();
        for (TextView row : rows()) {
            titles.add(row.getText().toString());
        }
        return titles;
    }

    void click(int id) {
        screen.get().findViewById(id).performClick();
        run();
    }

    void tap(int row) {
        rows().get(row).performClick();
        run();
    }

    /** Long-presses a row and picks an entry of its context menu. */
    void contextMenu(int row, int entryRes) {
        rows().get(row).performLongClick();
        // The long press is expected to open an AlertDialog that lists the entries; entries are
        // matched by their text against the string resource, and a missing entry fails the test.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        String entry = screen.get().getString(entryRes);
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (entry.equals(String.valueOf(menu.getListView().getAdapter().getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
                run();
                return;
            }
        }
        throw new AssertionError("no menu entry " + entry);
    }
}
