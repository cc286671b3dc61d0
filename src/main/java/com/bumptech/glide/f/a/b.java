package com.bumptech.glide.f.a;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

/**
 * Cross fades from the adapter's current drawable to the new one if a current drawable exists,
 * otherwise hands the new drawable to the given fallback transition.
 *
 * @param <T> The type of {@link android.graphics.drawable.Drawable} that will be animated.
 */
public final class b<T extends Drawable> implements c {
    /**
     * Fallback used when the target has no current drawable to fade from.
     */
    private final c<T> a;
    /**
     * Duration for TransitionDrawable.startTransition, in milliseconds.
     */
    private final int b;

    /**
     * @param transition The transition to apply if no previous drawable is available.
     * @param duration   The duration to pass to
     *                   {@link TransitionDrawable#startTransition(int)} when cross fading
     *                   between two drawables.
     */
    public b(c<T> transition, int duration) {
        a = transition;
        b = duration;
    }

    @Override
    public final boolean a(Object from, c.a adapter) {
        Drawable next = (Drawable) from;
        Drawable previous = adapter.d();

        boolean animated = false;
        // A cross fade needs a layer to fade from; with no current drawable the fallback
        // transition runs instead.
        if (previous != null) {
            Drawable[] layers = {previous, next};
            final TransitionDrawable result;
            result = new TransitionDrawable(layers);
            // Without cross fade the previous layer stays drawn under the new one and shows
            // through its transparent areas.
            result.setCrossFadeEnabled(true);
            result.startTransition(b);
            adapter.a(result);
            animated = true;
        } else {
            // The fallback's result is ignored; no cross fade took place.
            ((c) a).a(next, adapter);
        }
        // True means the drawable was already set here; false makes callers such as c.a(Z,
        // transition) set the resource themselves.
        return animated;
    }
}
