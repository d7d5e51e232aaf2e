package com.mivorio.dev920356.app1061173;

/**
 * A runnable to run on the UI thread to reset the current
 * track info view.
 */
final class ResetTrackRunnable implements Runnable {
	
	final Audio619096 activity;
	
	final AudioItem item;
	
	/**
	 * Construct this runnable
	 * @param audio619096 activity to update
	 * @param audioitem original audio item
	 */
	ResetTrackRunnable(Audio619096 audio619096, AudioItem audioitem) {
		activity = audio619096;
		item = audioitem;
	}

	/**
	 * Fill the track info from the original audio item, leaving the
	 * other fields blank, and show the track info dialog.
	 */
	@Override
	public final void run() {
		// Gives the same fields as TrackInfoCallback with null tags: only the title and
		// description come from the item.
		activity.removeDialog(Audio619096.DIALOG_GETTING_TRACK_INFO);
		activity.clearLoadingState();
		activity.updateTrackInfoState();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.populateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio619096.DIALOG_TRACK_INFO);		
	}
}
