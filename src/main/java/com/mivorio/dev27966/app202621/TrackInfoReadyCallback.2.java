package com.mivorio.dev27966.app202621;

/**
 * Fills the track info fields for the item from loaded data, then shows dialog 2.
 */
final class TrackInfoReadyCallback implements InfoCallback
{
	final Audio19636 audio;
	final AudioItem item;

	TrackInfoReadyCallback(Audio19636 anAudio, AudioItem anItem)
	{
		audio = anAudio;
		item = anItem;
	}

	@Override
	public final void onInfoLoaded(PlaylistData data)
	{
		audio.removeDialog(3);
		audio.hideTrackInfoIcons();
		audio.trackInfoTitle = item.title;
		// With null data, artist, album and year are blanked so no earlier track's values remain.
		if (data != null)
		{
			audio.trackInfoArtist = data.artist;
			audio.trackInfoAlbum = data.album;
			audio.trackInfoYear = data.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
    	
		audio.trackInfoShoutcast = "";
    	
		audio.trackInfoDescription = item.description;
		audio.startTrackInfoImageLoad();

		audio.showingTrackInfo = true;					
		audio.enableTrackInfoIcons();
		audio.showDialog(2);
	}
}
