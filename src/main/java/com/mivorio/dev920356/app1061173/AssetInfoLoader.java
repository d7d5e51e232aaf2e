/*
 * Reads the ID3v1 tag at the end of an asset's byte range and passes the parsed tags to a
 * listener. doInBackground seeks to the tag and fills a buffer, and try-with-resources closes the
 * descriptor and stream. The byte count goes to TrackTags.fromId3v1 even after a failed read, and
 * onPostExecute forwards the result.
 */
package com.mivorio.dev920356.app1061173;

import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the ID3v1 tag of an asset through its descriptor, and closes the descriptor.
 */
public final class AssetInfoLoader extends InfoLoadTask<AssetFileDescriptor, TrackTags> {
  private final TrackInfoListener listener;

  public AssetInfoLoader(TrackInfoListener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackTags doInBackground(AssetFileDescriptor... afds) {
    byte[] tag = new byte[TrackTags.ID3V1_LENGTH];
    int read = 0;
    try (AssetFileDescriptor afd = afds[0]; FileInputStream in = new FileInputStream(afd.getFileDescriptor())) {
      if (afd.getLength() >= tag.length) {
        // An asset may sit inside a larger file, so the tag starts at offset plus length minus the
        // tag length; with offset 1000, length 5000 and a 128-byte tag, that is 5872.
        in.getChannel().position(afd.getStartOffset() + afd.getLength() - tag.length);
        // A single read may return fewer bytes. The loop stops once the buffer is full or read
        // returns 0 or -1.
        for (int n; read < tag.length && (n = in.read(tag, read, tag.length - read)) > 0; ) {
          read += n;
        }
      }
    } catch (IOException e) {
      Log.w("AssetInfoLoader", "Unable to read the tag", e);
    }
    // read stays 0 when the asset is shorter than the tag or fails before any byte arrives.
    return TrackTags.fromId3v1(tag, read);
  }

  @Override
  protected void onPostExecute(TrackTags tags) {
    listener.onTrackInfo(tags);
  }
}
