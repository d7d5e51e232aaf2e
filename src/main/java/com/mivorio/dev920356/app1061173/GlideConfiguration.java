/*
 * A Glide module that makes bitmap decoding prefer ARGB_8888 and registers no extra components.
 */
package com.mivorio.dev920356.app1061173;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Makes Glide prefer the ARGB_8888 decode format.
 */
public class GlideConfiguration implements GlideModule {
  @Override
  public final void applyOptions(Context context, GlideBuilder builder) {
    // ARGB_8888 keeps alpha and full colour at four bytes per pixel, twice the memory of RGB_565.
    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
  }

  /**
   * Left empty, so Glide keeps its default loaders and decoders.
   */
  @Override
  public void registerComponents(Context context, Glide glide) {
  }
}
