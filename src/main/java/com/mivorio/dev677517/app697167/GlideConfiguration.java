package com.mivorio.dev677517.app697167;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

/**
 * Glide configuration that makes the app prefer ARGB_8888 decoding.
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // Only the decode format is changed on the given builder.
        builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
