package com.mivorio.dev588280.app927269;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host that Robolectric leaves to the app: binds AudioService for real, hands every
 * started service its intents through onStartCommand (an IntentService's then to onHandleIntent on
 * the calling thread), and runs AsyncTasks on the calling thread, until nothing is left to do.
 */
final class Host {

    static final int TRACK_MILLIS = 5000;

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    final AudioService audioService;
    final LocalServer server = LocalServer.start();

    Host() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The LocalBroadcastManager is static, and Robolectric keeps it from the test before.
        try {
            final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        audioService = (AudioService) service(AudioService.class);
        bind(AudioService.class);
    }

    /** Makes bindService for the service connect to its binder, which it returns. */
    IBinder bind(Class<?> type) {
        final IBinder binder = service(type).onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
        return binder;
    }

    ActivityController<? extends Activity> start(String screen) throws ClassNotFoundException {
        return start(Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class));
    }

    <T extends Activity> ActivityController<T> start(Class<T> screen) {
        final ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        pump();
        return controller;
    }

    Service service(Class<?> type) {
        Service service = services.get(type);
        if (service == null) {
            service = (Service) Robolectric.buildService(type.asSubclass(Service.class)).create().get();
            if (service instanceof IntentService) {
                // The host hands the intents to onHandleIntent itself, so the service's worker waits.
                try {
                    final Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    shadowOf((Looper) looper.get(service)).pause();
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
            services.put(type, service);
        }
        return service;
    }

    /** Runs the main looper and the started services until both are idle. */
    void pump() {
        final ShadowApplication shadow = shadowOf(app);
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadow.getNextStartedService();
            if (intent != null) {
                deliver(intent);
            }
        } while (intent != null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The data source key of an asset of the app, as MediaPlayer and the tag reader see it. */
    String assetSource(String path) throws java.io.IOException {
        return "asset@" + app.getAssets().openFd(path).getStartOffset();
    }

    void deliver(Intent intent) {
        try {
            final Class<?> type = Class.forName(intent.getComponent().getClassName());
            final Service service = service(type);
            service.onStartCommand(intent, 0, 1);
            if (service instanceof IntentService) {
                final Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
