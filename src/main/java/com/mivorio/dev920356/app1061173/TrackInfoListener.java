package com.mivorio.dev920356.app1061173;

/**
 * Receives the tags of a track, on the main thread.
 */
public interface TrackInfoListener {
  void onTrackInfo(TrackTags tags);
}
