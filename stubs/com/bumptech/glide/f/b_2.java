// Stand-in for the image loader's request type (Glide 3 Request); used only as a type.
package com.bumptech.glide.f;

public interface b_2 {
}
