/*
 * Hands the loaded metadata for one item to the owner's showTrackInfo, and keeps the raw HTML of
 * some responses on the owner.
 */
package com.mivorio.dev27966.app202621;

final class TrackInfoLoadListener implements ItemMetadataTask.LoadListener {
    final Audio19634 owner;
    final AudioItem item;

    TrackInfoLoadListener(final Audio19634 _owner, final AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    @Override
    public final void onLoaded(final LoadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onResponse(final String html, final int reqCode) {
        // Only request codes -3 and -1 store the HTML. Other codes leave lastBadHtml as it was.
        if (reqCode == -3  ||  reqCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
