// Stand-in for the analytics SDK's agent (FlurryAgent). It sends nothing: it keeps what it is told
// so that it can be read back, and runs a session while an activity of the application is started,
// calling the listener when a session starts. The served SDK can't take its place: it has no
// session start without a Context, which AnalyticsHelper.startSession calls.
package com.flurry.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    /** The agent's builder: logging options and the listener. */
    public static final class Builder {
        private FlurryAgentListener listener;
        private boolean logEnabled = true;
        private int logLevel = 5;

        public Builder withListener(FlurryAgentListener agentListener) {
            listener = agentListener;
            return this;
        }

        public Builder withLogEnabled(boolean log) {
            logEnabled = log;
            return this;
        }

        public Builder withLogLevel(int level) {
            logLevel = level;
            return this;
        }

        /**
         * Keeps the settings, forgets what was logged before, and runs a session while an
         * activity of the application is started.
         */
        public void build(Context context, String key) {
            FlurryAgent.listener = listener;
            FlurryAgent.logEnabled = logEnabled;
            FlurryAgent.logLevel = logLevel;
            apiKey = key;
            sessionActive = false;
            events.clear();
            sessionProperties.clear();
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
                    new Application.ActivityLifecycleCallbacks() {
                        private int startedActivities;

                        public void onActivityStarted(Activity activity) {
                            if (startedActivities++ == 0) {
                                onStartSession();
                            }
                        }

                        public void onActivityStopped(Activity activity) {
                            // This stub ends the session as soon as the last started activity
                            // stops, while Flurry by default keeps it for ten seconds, so that a
                            // quick return continues the same session.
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

    /**
     * These public fields exist only in this stub, so that what the app set can be read back; the
     * Flurry agent exposes no such state.
     */
    public static String versionName;
    public static String apiKey;
    public static boolean logEnabled;
    public static int logLevel;
    public static FlurryAgentListener listener;
    public static boolean sessionActive;
    public static final List<Event> events = new ArrayList<>();
    public static final Map<String, String> sessionProperties = new HashMap<>();

    public static void setVersionName(String version) {
        versionName = version;
    }

    public static boolean isSessionActive() {
        return sessionActive;
    }

    /** Starts a session, unless one is active, and tells the listener. */
    public static void onStartSession() {
        if (!sessionActive) {
            sessionActive = true;
            if (listener != null) {
                listener.onSessionStarted();
            }
        }
    }

    /** Kept only while a session is active. */
    public static void logEvent(String name, Map<String, String> params) {
        if (sessionActive) {
            events.add(new Event(name, new HashMap<>(params)));
        }
    }

    public static void addSessionProperty(String name, String value) {
        sessionProperties.put(name, value);
    }
}
