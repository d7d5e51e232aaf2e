package com.mivorio.dev920356.app1061173;

import com.bumptech.glide.f_2;

/**
 * Makes Glide prefer the ARGB_8888 decode format.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a {
  @Override
  public final void a(f_2 builder) {
    // ARGB_8888 uses four bytes per pixel, keeping alpha and full colour.
    builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
  }
}
