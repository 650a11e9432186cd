package com.mivorio.dev27966.app202621;

final class Audio19637_TrackInfoLoadListener implements ItemMetadataTask.LoadListener {
	final Audio19637 audio;
	final AudioItem item;

	Audio19637_TrackInfoLoadListener(Audio19637 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onResponse(String content, int errorCode) {
		// Only reports with error code -3 or -1 keep their content, and all other codes are
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = content;
		}
	}
}
