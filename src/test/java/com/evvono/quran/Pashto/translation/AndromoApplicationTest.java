/*
 * Robolectric tests of the application's startup and of the analytics gate. The recorded fields of
 * FlurryAgent show how analytics was configured and which events got through. Events logged before
 * any activity starts, or after the only one has stopped, are dropped. While the about screen
 * runs, a launch event comes first and later calls append in order.
 */
package com.evvono.quran.Pashto.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AndromoApplicationTest {

    @Test
    public void applicationStartsWithAnalyticsSetUp() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        assertEquals("5.0.10", FlurryAgent.versionName);
        assertEquals("YOUR_FLURRY_API_KEY", FlurryAgent.apiKey);
        assertFalse(FlurryAgent.logEnabled);
        assertEquals(android.util.Log.VERBOSE, FlurryAgent.logLevel);
        assertTrue(FlurryAgent.listener instanceof AppLaunchListener);
    }

    @Test
    public void eventsReachAnalyticsOnlyDuringASession() {
        AnalyticsHelper.logPageView("about");
        assertTrue(FlurryAgent.events.isEmpty());

        ActivityController<AndromoAboutActivity> about =
                Robolectric.buildActivity(AndromoAboutActivity.class).setup();
        assertTrue(AnalyticsHelper.isAnalyticsEnabled());
        assertEquals("app_launch", FlurryAgent.events.get(0).name);
        assertEquals("com.evvono.quran.Pashto.translation", FlurryAgent.sessionProperties.get("package_name"));

        AnalyticsHelper.logPageView("about");
        // An empty page name still logs an event, but without the activity_type parameter.
        AnalyticsHelper.logPageView("");
        AnalyticsHelper.logBannerAd();
        assertEquals(4, FlurryAgent.events.size());
        assertEquals("about", FlurryAgent.events.get(1).params.get("activity_type"));
        assertFalse(FlurryAgent.events.get(2).params.containsKey("activity_type"));
        assertEquals("banner_ad", FlurryAgent.events.get(3).name);

        // Stopping the only running activity ends the session, so this banner event is not
        // recorded and the count stays 4.
        about.pause().stop();
        AnalyticsHelper.logBannerAd();
        assertEquals(4, FlurryAgent.events.size());
    }
}
