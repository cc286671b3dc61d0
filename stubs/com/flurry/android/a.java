// Stand-in for the analytics SDK's agent (FlurryAgent, under the app's obfuscated names). It sends
// nothing: it keeps what it is told so that it can be read back, and runs a session while an
// activity of the application is started, calling the listener when a session starts.
package com.flurry.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class a {

    /** The agent's builder: logging options and the listener. */
    public static final class a_2 {
        public static b a;
        public boolean b = true;
        public int c = 5;
        public long d = 10000;
        public boolean e = true;
        public boolean f = false;
        public boolean g = true;
        public int h = 0;
    }

    /** One logged event. */
    public static final class Event {
        public final String name;
        public final Map<String, String> params;

        Event(String name, Map<String, String> params) {
            this.name = name;
            this.params = params;
        }
    }

    public static String versionName;
    public static String apiKey;
    public static boolean logEnabled;
    public static int logLevel;
    public static b listener;
    public static boolean sessionActive;
    public static final List<Event> events = new ArrayList<>();
    public static final Map<String, String> sessionProperties = new HashMap<>();

    /** setVersionName */
    public static void a(String version) {
        versionName = version;
    }

    /**
     * Builder.build: keeps the settings, forgets what was logged before, and runs a session while
     * an activity of the application is started.
     */
    public static void a(b agentListener, boolean log, int level, long continueSessionMillis,
            boolean captureExceptions, boolean pulse, boolean performance, int reports,
            Context context, String key) {
        listener = agentListener;
        logEnabled = log;
        logLevel = level;
        apiKey = key;
        sessionActive = false;
        events.clear();
        sessionProperties.clear();
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    private int startedActivities;

                    public void onActivityStarted(Activity activity) {
                        if (startedActivities++ == 0) {
                            b();
                        }
                    }

                    public void onActivityStopped(Activity activity) {
                        if (--startedActivities == 0) {
                            sessionActive = false;
                        }
                    }

                    public void onActivityCreated(Activity activity, Bundle state) {}
                    public void onActivityResumed(Activity activity) {}
                    public void onActivityPaused(Activity activity) {}
                    public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
                    public void onActivityDestroyed(Activity activity) {}
                });
    }

    /** isSessionActive */
    public static boolean a() {
        return sessionActive;
    }

    /** Starts a session, unless one is active, and tells the listener. */
    public static void b() {
        if (!sessionActive) {
            sessionActive = true;
            if (listener != null) {
                listener.a();
            }
        }
    }

    /** logEvent: kept only while a session is active. */
    public static void a(String name, Map<String, String> params) {
        if (sessionActive) {
            events.add(new Event(name, new HashMap<>(params)));
        }
    }

    /** addSessionProperty */
    public static void a(String name, String value) {
        sessionProperties.put(name, value);
    }
}
