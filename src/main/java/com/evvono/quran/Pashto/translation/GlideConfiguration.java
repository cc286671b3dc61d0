package com.evvono.quran.Pashto.translation;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {

	@Override
	public final void a(GlideBuilder builder) {
		// Ask Glide to decode bitmaps with full ARGB_8888 colour.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
