/*
 * Builds the app's audio service and cache service once through Robolectric and hands those same
 * instances to every screen it starts, by registering their binders as the answer to binding the
 * two bind intents. start runs a screen through its whole lifecycle and then calls pump. pump
 * drains the main looper and the queue of started services, giving each start to the matching
 * service's onStartCommand, or building and running any other started class as an IntentService.
 * The services live as long as the driver, so a second start in one test sees the state the first
 * left behind. Every media player reports a fixed duration, so playback can begin without real
 * audio.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs a screen as the device would: its bound services are real, and the
 * services it starts are run in turn. Used by the screen tests and StartApp.
 */
public class ScreenDriver {

    /**
     * Package prefix; it forms the action of the audio bind intent.
     */
    private static final String P = "com.dalridex.ringtones.bonjovi.its.my.life.offline.";

    public final Application app = RuntimeEnvironment.getApplication();
    public final AudioService audioService;
    public final AudioCacheService cacheService;
    /**
     * pump compares queued intents with this one and with bindCache by filterEquals (action, data,
     * type, class and categories), and skips any that match.
     */
    private final Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
    private final Intent bindCache = new Intent(app, AudioCacheService.class);

    public ScreenDriver() {
        // Every data source gets 5000 ms of duration and zero preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // create() runs only onCreate; onStartCommand comes later, from pump.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /** Starts a screen with its services bound. */
    public <A extends Activity> ActivityController<A> start(Class<A> screen) {
        // This must happen before buildActivity, because setup runs onCreate, onStart and
        // onResume, where the screen may bind. Each call to start registers the same instances
        // again.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AudioService.class), audioService.onBind(bind));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(bindCache));
        // setup drives the activity through create, start, postCreate, resume and visible.
        ActivityController<A> controller = Robolectric.buildActivity(screen).setup();
        // Starts requested during setup are run before the caller sees the controller.
        pump();
        return controller;
    }

    /** Delivers the main thread's work and runs every service the app started; binds only connect. */
    @SuppressWarnings("unchecked")
    public void pump() {
        // Posted work that starts services runs first, so those intents are queued before the loop
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
        // The loop runs until the queue is empty, so a service started by another service's
        // onStartCommand is also run.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // Only explicit intents are expected; an intent without a component would throw here.
            String name = started.getComponent().getClassName();
            if (started.filterEquals(bind) || started.filterEquals(bindCache)) {
                continue; // a bind, not a start
            } else if (name.equals(AudioService.class.getName())) {
                // Each start is given flags 0 and startId 1.
                audioService.onStartCommand(started, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cacheService.onStartCommand(started, 0, 1);
            } else {
                try {
                    // Any other class is taken to be an IntentService; it is built with the intent
                    // and handled synchronously on this thread. A missing class becomes an
                    // unchecked exception.
                    Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(name);
                    Robolectric.buildIntentService(type, started).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Idling after each service delivers the results it posted before the next intent is
            // handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The row of a track in the screen's list. */
    public static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Scrolling and then idling lets the RecyclerView lay out and bind the holder; for an
        // unbound position findViewHolderForAdapterPosition returns null, and the next line would
        // then throw.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View parent, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
