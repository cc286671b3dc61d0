// Stand-in for the image loader's target interface (Glide 3 Target with its lifecycle callbacks).
package com.bumptech.glide.f.b;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.f.b_2;

public interface i<R> {
    /** setRequest */
    void a(b_2 request);

    /** getRequest */
    b_2 e();

    /** onLoadCleared */
    void b(Drawable drawable);

    /** onLoadStarted */
    void c(Drawable drawable);

    /** onLoadFailed */
    void a(Exception e, Drawable drawable);

    /** onResourceReady */
    void a(R resource, com.bumptech.glide.f.a.c<? super R> transition);

    /** onStart */
    void b();

    /** onStop */
    void c();

    /** onDestroy */
    void d_();
}
