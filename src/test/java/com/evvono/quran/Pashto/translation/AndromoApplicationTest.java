package com.evvono.quran.Pashto.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.flurry.android.a;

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
        assertEquals("5.0.10", a.versionName);
        assertEquals("YOUR_FLURRY_API_KEY", a.apiKey);
        assertFalse(a.logEnabled);
        assertEquals(2, a.logLevel);
        assertTrue(a.listener instanceof AppLaunchListener);
    }

    @Test
    public void eventsReachAnalyticsOnlyDuringASession() {
        AnalyticsHelper.logPageView("about");
        assertTrue(a.events.isEmpty());

        ActivityController<AndromoAboutActivity> about =
                Robolectric.buildActivity(AndromoAboutActivity.class).setup();
        assertTrue(AnalyticsHelper.isAnalyticsEnabled());
        assertEquals("app_launch", a.events.get(0).name);
        assertEquals("com.evvono.quran.Pashto.translation", a.sessionProperties.get("package_name"));

        AnalyticsHelper.logPageView("about");
        AnalyticsHelper.logPageView("");
        AnalyticsHelper.logBannerAd();
        assertEquals(4, a.events.size());
        assertEquals("about", a.events.get(1).params.get("activity_type"));
        assertFalse(a.events.get(2).params.containsKey("activity_type"));
        assertEquals("banner_ad", a.events.get(3).name);

        about.pause().stop();
        AnalyticsHelper.logBannerAd();
        assertEquals(4, a.events.size());
    }
}
