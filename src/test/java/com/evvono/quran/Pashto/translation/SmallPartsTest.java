/*
 * Unit checks for small helpers: CharRingBuffer keeping its newest chars across the wrap and
 * failing on an empty remove, RepeatingTask running on the main looper until stopped,
 * FlagUtil.hasBit8, and AnimationStarter skipping GONE views.
 */
package com.evvono.quran.Pashto.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.NoSuchElementException;

@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {

    @Test
    public void ringBufferKeepsTheLastCharsAcrossTheWrap() {
        CharRingBuffer buffer = new CharRingBuffer(5);
        // Built with 5, the buffer reports 8 free slots, so after ten chars only the last eight,
        // "cdefghij", remain.
        assertEquals(8, buffer.remaining());
        for (char c : "abcdefghij".toCharArray()) {
            buffer.addLast(c);
        }
        assertEquals("cdefghij", buffer.toString());
        assertTrue(buffer.endsWith("hij"));
        assertTrue(buffer.endsWith(new char[] {'i', 'j'}));
        // A suffix longer than the kept contents can't match, even though those chars were once
        // added.
        assertFalse(buffer.endsWith("abcdefghij"));
        assertEquals('c', buffer.removeFirst());
        buffer.addFirst('x');
        buffer.addFirst('y');
        // Removing 'c' and pushing 'x' then 'y' at the front drops the oldest at the back ('j') to
        // keep eight chars.
        assertEquals("yxdefghi", buffer.toString());
        assertEquals('y', buffer.peekFirst());
        assertEquals('i', buffer.peekLast());
    }

    @Test(expected = NoSuchElementException.class)
    public void emptyRingBufferHasNothingToRemove() {
        CharRingBuffer buffer = new CharRingBuffer(2);
        // On an empty buffer peekFirst returns 0 rather than throwing, while removeFirst throws.
        assertEquals(0, buffer.peekFirst());
        buffer.removeFirst();
    }

    @Test
    public void repeatingTaskRunsEveryHalfSecondUntilStopped() {
        int[] runs = new int[1];
        RepeatingTask task = new RepeatingTask(() -> runs[0]++);
        task.start();
        // A second start must not add a second schedule: 1600 ms gives runs at 500, 1000 and 1500
        // ms, which makes 3, not 6.
        task.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(3, runs[0]);
        task.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, runs[0]);
    }

    @Test
    public void flagUtilTestsBitEightAlone() {
        assertTrue(FlagUtil.hasBit8(8 | 1));
        // 9 has the bit of value 8 set; 23 (binary 10111) does not, though it has bits both below
        // and above it.
        assertFalse(FlagUtil.hasBit8(7 | 16));
    }

    @Test
    public void animationStarterSkipsGoneViews() {
        View view = new View(RuntimeEnvironment.getApplication());
        Animation animation = new AlphaAnimation(1, 0);
        view.setVisibility(View.GONE);
        new AnimationStarter(view, animation).run();
        assertNull(view.getAnimation());
        // INVISIBLE views are still animated; only GONE is skipped.
        view.setVisibility(View.INVISIBLE);
        new AnimationStarter(view, animation).run();
        assertSame(animation, view.getAnimation());
    }
}
