/*
 * Configures Glide when this module is loaded, asking it to decode bitmaps as ARGB_8888 (full
 * colour with alpha) rather than a lower-memory format; it registers no extra components.
 */
package com.evvono.quran.Pashto.translation;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(Context context, Glide glide) {
		// No components of its own.
	}
}
