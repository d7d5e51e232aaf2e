/*
 * A track-info listener that dismisses the getting-track-info dialog, clears the pending task and
 * item on audio, fills the track info fields and shows the track info dialog. Title and
 * description always come from the item; artist, album and year come from the tags.
 */
package com.mivorio.dev920356.app1061173;

final class Audio619102_TrackInfoCallback implements TrackInfoListener
{

	final Audio619102 audio;
	final AudioItem item;

	Audio619102_TrackInfoCallback(final Audio619102 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackTags trackTags)
	{
		audio.removeDialog(Audio619102.DIALOG_GETTING_TRACK_INFO);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		if (trackTags != null)
		{
			audio.trackInfoArtist = trackTags.artist;
			audio.trackInfoAlbum = trackTags.album;
			audio.trackInfoYear = trackTags.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio619102.DIALOG_TRACK_INFO);
	}
}
