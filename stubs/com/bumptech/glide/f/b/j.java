// Stand-in for the image loader's view target base (Glide 3 ViewTarget): holds the view.
package com.bumptech.glide.f.b;

import android.view.View;

public abstract class j<T extends View, Z> extends a<Z> {
    protected final T a_5;

    public j(T view) {
        a_5 = view;
    }
}
