package com.mivorio.dev27966.app202621;

/**
 * Shows track info from the item alone; artist, album, year and shoutcast are blanked, not loaded.
 */
final class ShowTrackInfoRunnable implements Runnable
{
	final Audio19636 audio;
	final AudioItem item;
	ShowTrackInfoRunnable(Audio19636 anAudio, AudioItem anItem)
	{
		audio = anAudio;
		item = anItem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.hideTrackInfoIcons();
		audio.enableTrackInfoIcons();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
    	
    	String description = item.description;
    	audio.trackInfoDescription = description;
    	audio.startTrackInfoImageLoad();

  	    audio.showingTrackInfo = true;	
  	    audio.showDialog(2);
	}
}
