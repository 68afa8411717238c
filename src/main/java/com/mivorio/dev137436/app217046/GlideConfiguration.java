package com.mivorio.dev137436.app217046;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

/**
 * The only effect is choosing PREFER_ARGB_8888 decoding, and every other builder setting is left
 * unchanged.
 */
public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    // No components of its own: Glide's default loaders serve the feed thumbnails.
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
