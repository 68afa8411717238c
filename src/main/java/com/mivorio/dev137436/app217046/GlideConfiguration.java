package com.mivorio.dev137436.app217046;

import com.bumptech.glide.f_2;

/**
 * The only effect is choosing PREFER_ARGB_8888 decoding, and every other builder setting is left
 * unchanged.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(f_2 builder) {
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
