package com.galtalor.recursiveClasses;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Knows whether one of the app's activities is in the foreground. The first get registers it for
 * the activity lifecycle callbacks of the Application; from then on it judges only by what those
 * callbacks saw. Activities started before that are unknown to it, so it does not count
 * starts and stops: the app is taken to have gone to the background when an activity pauses and
 * no activity resumes within CHECK_DELAY. Listeners hear of each change on the main thread.
 */
public class ForegroundCheck implements Application.ActivityLifecycleCallbacks {

    // Time allowed between one activity pausing and the next one resuming
    public static final long CHECK_DELAY = 500;

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private static ForegroundCheck instance;
    private static Application application;

    // First reached from an activity's onCreate, so the app starts out in the foreground
    private boolean foreground = true;
    private boolean paused = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final GMethods gMethods = new GMethods();
    private Runnable check;

    private ForegroundCheck() {
    }

    // Gives the one instance, registering it with the Application on the first call. A new
    // Application (as each test gets) gets a new instance.
    public static synchronized ForegroundCheck get(Context context) {
        Context appContext = context.getApplicationContext();
        if (!(appContext instanceof Application)) {
            throw new IllegalStateException("ForegroundCheck needs an Application context");
        }
        if (instance == null || application != appContext) {
            if (instance != null) {
                application.unregisterActivityLifecycleCallbacks(instance);
                instance.handler.removeCallbacksAndMessages(null);
            }
            application = (Application) appContext;
            instance = new ForegroundCheck();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public boolean isBackground() {
        return !foreground;
    }

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        boolean wasBackground = !foreground;
        foreground = true;
        if (check != null) {
            handler.removeCallbacks(check);
            check = null;
        }
        if (wasBackground) {
            for (Listener listener : listeners) {
                try {
                    listener.onBecameForeground();
                } catch (Exception e) {
                    gMethods.LogThis("Foreground listener ☼ " + e.getMessage());
                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;
        if (check != null) {
            handler.removeCallbacks(check);
        }
        check = new Runnable() {
            @Override
            public void run() {
                check = null;
                if (foreground && paused) {
                    foreground = false;
                    for (Listener listener : listeners) {
                        try {
                            listener.onBecameBackground();
                        } catch (Exception e) {
                            gMethods.LogThis("Background listener ☼ " + e.getMessage());
                        }
                    }
                }
            }
        };
        handler.postDelayed(check, CHECK_DELAY);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
