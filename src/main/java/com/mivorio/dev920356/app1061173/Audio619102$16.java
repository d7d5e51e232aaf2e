package com.mivorio.dev920356.app1061173;

/**
 * Forwards stream info for this item to Audio619102. On error codes -3 or -1, the message is kept.
 */
final class Audio619102$16 implements StreamMetadataTask.ItemCallback
{

	final Audio619102 audio;
	final AudioItem item;

	Audio619102$16(final Audio619102 audio, AudioItem item)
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
	public final void onError(final String s, int n)
	{
		if (n == -3 || n == -1) audio.lastBadHtml = s;
	}
}
