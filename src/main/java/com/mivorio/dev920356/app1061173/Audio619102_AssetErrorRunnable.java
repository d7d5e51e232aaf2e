/*
 * A Runnable that, when run, dismisses the getting-track-info dialog, clears the pending lookup on
 * audio, and shows the track info dialog with only the item's title and description, blanking
 * every tag field.
 */
package com.mivorio.dev920356.app1061173;

final class Audio619102_AssetErrorRunnable implements Runnable
{

	final Audio619102 audio;
	final AudioItem item;

	Audio619102_AssetErrorRunnable(final Audio619102 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio619102.DIALOG_GETTING_TRACK_INFO);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Scroll is reset so the dialog opens at the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio619102.DIALOG_TRACK_INFO);
	}
}
