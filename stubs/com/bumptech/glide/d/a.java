// Stand-in for the image loader's module interface (Glide 3 GlideModule): applies options to the
// builder.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {
    /** applyOptions */
    void a(GlideBuilder builder);
}
