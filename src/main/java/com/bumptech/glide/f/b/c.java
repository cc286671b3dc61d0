package com.bumptech.glide.f.b;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * A base target for loading resources into an {@link android.widget.ImageView}.
 *
 * @param <Z> The type of resource this target will receive as a result of the load.
 */
public abstract class c<Z> extends j<ImageView, Z> implements com.bumptech.glide.f.a.c.a {
    public c(ImageView view) {
        super(view);
    }

    /**
     * Used as the layer to fade from; null when the view shows nothing, which skips the cross
     * fade.
     */
    @Override
    public final Drawable d() {
        return ((ImageView) a_5).getDrawable();
    }

    @Override
    public void a(Drawable drawable) {
        ((ImageView) a_5).setImageDrawable(drawable);
    }

    @Override
    public void c(Drawable drawable) {
        ((ImageView) a_5).setImageDrawable(drawable);
    }

    @Override
    public void a(Exception e, Drawable errorDrawable) {
        ((ImageView) a_5).setImageDrawable(errorDrawable);
    }

    @Override
    public void b(Drawable drawable) {
        ((ImageView) a_5).setImageDrawable(drawable);
    }

    @Override
    public void a(final Z resource, com.bumptech.glide.f.a.c<? super Z> transition) {
        // The transition runs first. If it is null or returns false, nothing was put on the view,
        // so the resource is set directly.
        if (transition == null || !transition.a(resource, this)) {
            a(resource);
        }
    }

    /**
     * Sets the current resource on the {@link ImageView}.
     */
    public abstract void a(Z resource);
}
