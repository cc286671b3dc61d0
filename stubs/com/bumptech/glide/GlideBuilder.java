// Stand-in for the image loader's builder (Glide 3 GlideBuilder): keeps the decode format.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public final class GlideBuilder {
    public DecodeFormat g;
}
