package com.talvalia.anna.tamer.hossny2018;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements a {
    @Override
    public final void a(final GlideBuilder options) {
        options.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
