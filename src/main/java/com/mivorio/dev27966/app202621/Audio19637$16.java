package com.mivorio.dev27966.app202621;

final class Audio19637$16 implements ItemMetadataTask.LoadListener {
	final Audio19637 this$0;
	final AudioItem val$item;

	Audio19637$16(Audio19637 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		val$item = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		Audio19637.showTrackInfo(this$0, val$item, result);
	}

	@Override
	public final void onResponse(String content, int progress) {
		// Only reports with progress -3 or -1 keep their content, and all other progress values
		// are ignored.
		if (progress == -3 || progress == -1) {
			this$0.lastBadHtml = content;
		}
	}
}
