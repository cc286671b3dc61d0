/*
 * Animates a newly loaded drawable into a view adapter. When the adapter already shows a drawable,
 * both are stacked in a TransitionDrawable that cross fades over the configured duration, and that
 * composite is set on the adapter. Otherwise the wrapped fallback animation receives the new
 * drawable. The value animate returns tells the caller whether the drawable has already been
 * placed.
 */
package com.bumptech.glide.request.animation;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

/**
 * Cross fades from the adapter's current drawable to the new one if a current drawable exists,
 * otherwise hands the new drawable to the given fallback transition.
 *
 * @param <T> The type of {@link android.graphics.drawable.Drawable} that will be animated.
 */
public final class DrawableCrossFadeViewAnimation<T extends Drawable> implements GlideAnimation<T> {
    /**
     * Fallback used when the target has no current drawable to fade from.
     */
    private final GlideAnimation<T> defaultAnimation;
    /**
     * Duration for TransitionDrawable.startTransition, in milliseconds.
     */
    private final int duration;

    /**
     * @param transition The transition to apply if no previous drawable is available.
     * @param duration   The duration to pass to
     *                   {@link TransitionDrawable#startTransition(int)} when cross fading
     *                   between two drawables.
     */
    public DrawableCrossFadeViewAnimation(GlideAnimation<T> transition, int duration) {
        defaultAnimation = transition;
        this.duration = duration;
    }

    @Override
    public final boolean animate(T next, ViewAdapter adapter) {
        Drawable previous = adapter.getCurrentDrawable();

        boolean animated = false;
        // A cross fade needs a layer to fade from; with no current drawable the fallback
        // transition runs instead.
        if (previous != null) {
            // Layer 0 is shown at the start and layer 1 is faded in, so the order must stay
            // previous, then next.
            Drawable[] layers = {previous, next};
            TransitionDrawable result = new TransitionDrawable(layers);
            // Without cross fade the previous layer stays drawn under the new one and shows
            // through its transparent areas.
            result.setCrossFadeEnabled(true);
            // The fade's clock starts at the first draw after this call, so starting it before
            // setDrawable still plays the whole fade.
            result.startTransition(duration);
            adapter.setDrawable(result);
            animated = true;
        } else {
            // The fallback's result is ignored; no cross fade took place.
            defaultAnimation.animate(next, adapter);
        }
        // True means the drawable was already set here; false makes callers such as
        // ImageViewTarget.onResourceReady set the resource themselves.
        return animated;
    }
}
