/*
 * Holds the four tags MediaMetadataRetriever reads from a track's file.
 */
package com.mivorio.dev27966.app202621;

import android.media.MediaMetadataRetriever;

/** The tags of a track's file: title, album, artist and year, each null when absent. */
public class PlaylistData {
    public final String title;
    public final String album;
    public final String artist;
    public final String year;

    PlaylistData(String title, String album, String artist, String year) {
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }

    /**
     * The retriever must already have its data source set; extractMetadata gives null for any tag
     * the file lacks.
     */
    static PlaylistData of(MediaMetadataRetriever retriever) {
        return new PlaylistData(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
