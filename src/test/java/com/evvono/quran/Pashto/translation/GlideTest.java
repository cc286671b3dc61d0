package com.evvono.quran.Pashto.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.f.a.b;
import com.bumptech.glide.f.b.c;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideTest {

    private final ImageView view = new ImageView(RuntimeEnvironment.getApplication());
    private final c<Drawable> target = new c<Drawable>(view) {
        @Override
        public void a(Drawable resource) {
            view.setImageDrawable(resource);
        }
    };
    private final int[] fallbackRuns = new int[1];
    private final b<Drawable> crossFade = new b<>((current, adapter) -> {
        fallbackRuns[0]++;
        return false;
    }, 300);

    @Test
    public void crossFadesFromTheDrawableShown() {
        Drawable old = new ColorDrawable(Color.RED);
        Drawable next = new ColorDrawable(Color.BLUE);
        view.setImageDrawable(old);
        target.a(next, crossFade);
        TransitionDrawable shown = (TransitionDrawable) view.getDrawable();
        assertSame(old, shown.getDrawable(0));
        assertSame(next, shown.getDrawable(1));
        assertEquals(0, fallbackRuns[0]);
    }

    @Test
    public void withNothingShownTheFallbackRunsAndTheResourceIsSet() {
        Drawable next = new ColorDrawable(Color.BLUE);
        target.a(next, crossFade);
        assertEquals(1, fallbackRuns[0]);
        assertSame(next, view.getDrawable());
    }

    @Test
    public void configurationAsksForArgb8888() {
        GlideBuilder builder = new GlideBuilder();
        new GlideConfiguration().a(builder);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, builder.g);
    }
}
