package com.mivorio.dev920356.app1061173;

/** A callback for obtaining track tags for an item. */

final class TrackInfoCallback implements TrackInfoListener {
  final Audio619096 activity;
  final AudioItem item;

  TrackInfoCallback(Audio619096 audio619096, AudioItem audioitem) {
    activity = audio619096;
    item = audioitem;
  }

  /**
   * The track info fields are filled from the item and the
   * track tags, then the track info dialog is shown.
   * @param trackTags the track tags, or null
   */
  @Override
  public final void onTrackInfo(TrackTags trackTags) {
	// Dialog 3 is removed and the loading state cleared before the fields are filled and dialog 2
	// is shown.
	activity.removeDialog(Audio619096.DIALOG_GETTING_TRACK_INFO);
	activity.clearLoadingState();  
	activity.trackInfoTitle = item.title;
    // Null tags leave artist, album and year blank rather than null. The Shoutcast field is always
    // blank here.
    if (trackTags != null) {
      activity.trackInfoArtist = trackTags.artist;
      activity.trackInfoAlbum = trackTags.album;
      activity.trackInfoYear = trackTags.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.populateTrackInfoViews();
    // Set before updateTrackInfoState, so that call sees the dialog as showing.
    activity.showingTrackInfo = true;
    activity.updateTrackInfoState();
  	activity.showDialog(Audio619096.DIALOG_TRACK_INFO);
  }
}
