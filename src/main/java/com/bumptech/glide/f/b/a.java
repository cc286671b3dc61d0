package com.bumptech.glide.f.b;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.f.b_2;

/**
 * Base class for targets that provides empty default implementations of the callbacks.
 *
 * @param <Z> The type of resource that the target will receive.
 */
public abstract class a<Z> implements i<Z> {
    /**
     * Null until a(b_2) is called; e() returns whatever was stored last.
     */
    private b_2 a_4;

    /**
     * Only stores the request. Subclasses overriding this should call super so e() keeps working.
     */
    @Override
    public void a(b_2 request) {
        this.a_4 = request;
    }

    @Override
    public b_2 e() {
        return a_4;
    }

    @Override
    public void b(Drawable drawable) {
        // Default empty implementation.
    }

    @Override
    public void c(Drawable drawable) {
        // Default empty implementation.
    }

    @Override
    public void a(Exception e, Drawable drawable) {
        // Default empty implementation.
    }

    @Override
    public void b() {
        // Default empty implementation.
    }

    @Override
    public void c() {
        // Default empty implementation.
    }

    // Default empty implementation.
    @Override public final void d_() {}
}
