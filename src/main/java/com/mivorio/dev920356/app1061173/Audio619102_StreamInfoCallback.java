package com.mivorio.dev920356.app1061173;

/**
 * Forwards stream info for this item to Audio619102. On ERROR_FORMAT or ERROR_NO_PAGE, the URL is kept.
 */
final class Audio619102_StreamInfoCallback implements StreamMetadataTask.ItemCallback
{

	final Audio619102 audio;
	final AudioItem item;

	Audio619102_StreamInfoCallback(final Audio619102 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo info)
	{
		audio.showShoutcastInfo(this.item, info);
	}

	@Override
	public final void onError(final String url, int error)
	{
		if (error == StreamMetadataTask.ERROR_FORMAT || error == StreamMetadataTask.ERROR_NO_PAGE) audio.lastBadUrl = url;
	}
}
