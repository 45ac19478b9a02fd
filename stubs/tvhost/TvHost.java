// Stand-in for Android's part of running the app, which Robolectric leaves out (see README, stubs/).
package tvhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mellevel.smartremotecompanion.ServerService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Robolectric records started services and activities but does not run them; this delivers what the app starts to where Android would, and runs the main
 * looper in real time. Settings (system properties): tv.service=present|absent|refusing.
 */
public final class TvHost {
    private static final ComponentName TV_SERVICE =
            new ComponentName("com.mellevel.smartremoteservice", "com.mellevel.smartremoteservice.ServerService");

    private static final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private static int startId;
    private static long lastTick;

    private TvHost() {
    }

    /** Android's startService: the component, null where it isn't installed, or a refusal. */
    static ComponentName startService(Intent intent) {
        if (TV_SERVICE.equals(intent.getComponent())) {
            String setting = System.getProperty("tv.service", "present");
            if (setting.equals("absent")) {
                return null;
            }
            if (setting.equals("refusing")) {
                throw new SecurityException("Not allowed to start service " + intent);
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> deliverService(intent));
        return intent.getComponent();
    }

    private static void deliverService(Intent intent) {
        ServiceController<? extends Service> controller = services.get(intent.getComponent());
        try {
            if (controller == null) {
                Class<? extends Service> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                controller = Robolectric.buildService(type, intent).create();
                services.put(intent.getComponent(), controller);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        controller.get().onStartCommand(intent, 0, ++startId);
        if (shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
            services.remove(intent.getComponent());
        }
    }

    /** Launches an activity of this process, as Android does for a started one. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    private static void deliverActivity(Intent intent) {
        if (intent.getComponent() == null) {
            System.out.println("Opened " + intent.getData() + " in " + intent.getPackage());
            return;
        }
        try {
            launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            System.out.println("No activity " + intent.getComponent());
        }
    }

    /** The activity on top, if any. */
    public static Activity foreground() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** One step: runs the main looper up to now and delivers what was started. */
    public static void step() {
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(lastTick == 0 ? 0 : now - lastTick));
        lastTick = now;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            deliverActivity(intent);
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                activities.remove(controller);
            }
        }
    }

    /** Keeps Android going for the given milliseconds of real time. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until the condition holds or ten seconds pass; tells which. */
    public static boolean runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            run(10);
        }
        return condition.getAsBoolean();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller =
                services.get(new ComponentName(RuntimeEnvironment.getApplication(), type));
        return controller == null ? null : (T) controller.get();
    }

    /**
     * A new process for the next test: what a process keeps in statics (the app's server and
     * pairing state, FileProvider's paths, the LocalBroadcastManager) is dropped.
     */
    public static void reset() throws ReflectiveOperationException {
        ServerService app = service(ServerService.class);
        if (app != null && app.server != null) {
            app.server.stop();
        }
        services.clear();
        activities.clear();
        lastTick = 0;
        setStatic(ServerService.class, "isPinSupported", false);
        setStatic(ServerService.class, "pinOnScreen", null);
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        setStatic(LocalBroadcastManager.class, "mInstance", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Android's delivery of started services and activities from any context. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ShadowTvContext extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            return TvHost.startService(service);
        }

        @Implementation
        @Override
        protected ComponentName startForegroundService(Intent service) {
            return TvHost.startService(service);
        }

        @Implementation
        protected void startActivity(Intent intent, Bundle options) {
            new Handler(Looper.getMainLooper()).post(() -> deliverActivity(intent));
        }
    }
}
