/*
 * Plugs into Glide's builder before Glide is created; applyOptions sets the decode format and
 * registerComponents is empty, so no custom loaders or decoders are added.
 */
package com.mivorio.dev677517.app697167;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import android.content.Context;
import com.bumptech.glide.Glide;

/**
 * Glide configuration that makes the app prefer ARGB_8888 decoding.
 */
public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
