/*
 * Robolectric tests of the about screen. A freshly built activity is checked for its filled-in
 * texts, for the Up item, and for the link in the custom text, which is tapped by synthesising
 * touch events at the link's on-screen position. The link test taps twice: first while activity
 * resolution is off, so the VIEW intent is just recorded, then with it on, so no handler exists
 * and the screen must show its failure toast.
 */
package com.evvono.quran.Pashto.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AndromoAboutActivityTest {

    /**
     * JUnit makes a new test instance per test, so each test gets its own activity, taken through
     * create, start and resume by setup().
     */
    private final AndromoAboutActivity activity =
            Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsFilledTexts() {
        assertEquals("About Pashto Quran Translation", activity.getSupportActionBar().getTitle());
        assertEquals("Version 5.0.10", text(R.id.app_version));
        assertEquals("Developed by Sample Studio", text(R.id.app_developer));
        assertEquals("Build 5.0.10/438", text(R.id.build_version));
        assertEquals("Copyright © 2017", text(R.id.copyright));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.analytics_notice).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.andromo_logo).getVisibility());
        assertTrue(text(R.id.custom_text).startsWith("The Holy Quran"));
    }

    @Test
    public void upClosesTheScreen() {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    /** Taps the custom text's link through its movement method. */
    private void tapLink() {
        TextView view = activity.findViewById(R.id.custom_text);
        Spannable text = (Spannable) view.getText();
        URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[0];
        int start = text.getSpanStart(link);
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(start + 1);
        int x = 0;
        // Steps right one pixel at a time until the offset under x passes the link start, so x
        // lies inside the link rather than on the text before it.
        while (layout.getOffsetForHorizontal(line, x) <= start) {
            x++;
        }
        // Layout coordinates exclude the view's padding while touch coordinates are the view's
        // own, so both axes add it; y is the middle of the line.
        x += view.getTotalPaddingLeft();
        float y = view.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        // A down followed by an up makes one complete tap.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            view.getMovementMethod().onTouchEvent(view, text,
                    MotionEvent.obtain(now, now, action, x, y, 0));
        }
    }

    @Test
    public void linkOpensOrTellsWhyNot() {
        tapLink();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.org/"), opened.getData());

        // From here Robolectric resolves started intents and throws ActivityNotFoundException when
        // nothing matches, which drives the screen's failure path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tapLink();
        assertEquals(activity.getString(R.string.failed_to_open_url), ShadowToast.getTextOfLatestToast());
    }
}
