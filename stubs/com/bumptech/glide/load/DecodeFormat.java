// Stand-in for the image loader's bitmap decode format (Glide 3 DecodeFormat).
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888
}
