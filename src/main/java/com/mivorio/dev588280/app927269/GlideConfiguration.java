package com.mivorio.dev588280.app927269;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

	@Override
	public final void a(f_2 builder) {
		// Prefers ARGB_8888, 4 bytes per pixel: a 100x100 image takes 40,000 bytes.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}

}
