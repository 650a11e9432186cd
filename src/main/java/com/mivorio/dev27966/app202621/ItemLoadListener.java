package com.mivorio.dev27966.app202621;

/**
 * Sends metadata results for one item to the Audio19636 screen.
 */
final class ItemLoadListener implements ItemMetadataTask.LoadListener
{
	final Audio19636 audio;
	final AudioItem item;
	ItemLoadListener(Audio19636 anAudio, AudioItem anItem)
	{
		audio = anAudio;
		item = anItem;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		// Display metadata
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onResponse(String message, int responseCode)
	{
		// Keep the message only for these two error codes
		if (responseCode == -3 || responseCode == -1)
			audio.lastBadHtml = message;
	}
}
