/*
 * Checks how the crossfade animation hands a loaded drawable to an ImageView target, and how the
 * Glide module listed in the manifest configures a GlideBuilder. The target sets each resource
 * straight on a plain ImageView, and the animation's fallback counts its runs. JUnit creates a new
 * instance for every test, so the view, target and count all start fresh.
 */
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
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import com.bumptech.glide.request.animation.DrawableCrossFadeViewAnimation;
import com.bumptech.glide.request.target.ImageViewTarget;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideTest {

    private final ImageView view = new ImageView(RuntimeEnvironment.getApplication());
    private final ImageViewTarget<Drawable> target = new ImageViewTarget<Drawable>(view) {
        @Override
        public void setResource(Drawable resource) {
            view.setImageDrawable(resource);
        }
    };
    private final int[] fallbackRuns = new int[1];
    /**
     * The fallback counts its runs and returns false, meaning it set nothing on the view; 300 is
     * the crossfade duration.
     */
    private final DrawableCrossFadeViewAnimation<Drawable> crossFade = new DrawableCrossFadeViewAnimation<>((current, adapter) -> {
        fallbackRuns[0]++;
        return false;
    }, 300);

    @Test
    public void crossFadesFromTheDrawableShown() {
        Drawable old = new ColorDrawable(Color.RED);
        Drawable next = new ColorDrawable(Color.BLUE);
        view.setImageDrawable(old);
        // A drawable is already shown, so the animation wraps the old and new drawables in a
        // TransitionDrawable, with the old as layer 0 and the new as layer 1, and never touches
        // the fallback.
        target.onResourceReady(next, crossFade);
        TransitionDrawable shown = (TransitionDrawable) view.getDrawable();
        assertSame(old, shown.getDrawable(0));
        assertSame(next, shown.getDrawable(1));
        assertEquals(0, fallbackRuns[0]);
    }

    @Test
    public void withNothingShownTheFallbackRunsAndTheResourceIsSet() {
        Drawable next = new ColorDrawable(Color.BLUE);
        // The view shows nothing, so there is nothing to fade from: the fallback runs once and the
        // target still ends up showing the new drawable.
        target.onResourceReady(next, crossFade);
        assertEquals(1, fallbackRuns[0]);
        assertSame(next, view.getDrawable());
    }

    @Test
    public void theManifestsModuleAsksForArgb8888() throws Exception {
        // ManifestParser builds the modules named in the app manifest, and exactly one is
        // expected.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
        modules.get(0).applyOptions(RuntimeEnvironment.getApplication(), builder);
        // decodeFormat is private in GlideBuilder, so it is read by reflection after applyOptions
        // has run.
        Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
    }
}
