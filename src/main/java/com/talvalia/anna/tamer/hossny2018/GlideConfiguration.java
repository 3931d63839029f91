/*
 * Makes Glide decode images as 32-bit ARGB_8888 rather than a lower-colour format, and registers
 * no extra components.
 */
package com.talvalia.anna.tamer.hossny2018;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(final Context context, final GlideBuilder options) {
        options.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default components.
     */
    @Override
    public final void registerComponents(final Context context, final Glide glide) {
    }
}
