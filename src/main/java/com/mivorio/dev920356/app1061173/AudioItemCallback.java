package com.mivorio.dev920356.app1061173;

/**
 * A callback for obtaining a Shoutcast info object for an audio item
 */
final class AudioItemCallback implements StreamMetadataTask.ItemCallback {

	final Audio619096 activity;
	final AudioItem item;
	
	/**
	 * Construct this callback
	 * @param audio619096 activity to pass the result to
	 * @param audioitem the audio item
	 */
	AudioItemCallback(Audio619096 audio619096, AudioItem audioitem) {
		activity = audio619096;
		item = audioitem;
	}

	/**
	 * Passes the Shoutcast info object with the audio item to the activity.
	 * @param shoutCastInfo the Shoutcast info object
	 */
	@Override
	public final void onInfoReceived(ShoutcastInfo shoutCastInfo) {
		// Passes along the item this callback was built for, so the activity can match the result
		// to its item.
		activity.onShoutcastInfo(item, shoutCastInfo);
	}

	/**
	 * Remembers the URL for ERROR_FORMAT and ERROR_NO_PAGE.
	 */
	@Override
	public final void onError(String url, int error) {
		// Only these two codes record the URL. Other codes are ignored and leave the previous
		// lastBadUrl in place.
		if ((error == StreamMetadataTask.ERROR_FORMAT) || (error == StreamMetadataTask.ERROR_NO_PAGE)) {
			activity.lastBadUrl = url;
		}
	}
	
}
