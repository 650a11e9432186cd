package com.mivorio.dev27966.app202621;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // this sets the default decode format
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
