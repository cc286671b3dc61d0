// Stand-in for the image loader's animation interface (Glide 3 GlideAnimation) and its view
// adapter.
package com.bumptech.glide.f.a;

import android.graphics.drawable.Drawable;

public interface c<R> {

    /** ViewAdapter */
    interface a {
        /** getCurrentDrawable */
        Drawable d();

        /** setDrawable */
        void a(Drawable drawable);
    }

    /** animate: true when the drawable was put on the view here. */
    boolean a(R current, a adapter);
}
