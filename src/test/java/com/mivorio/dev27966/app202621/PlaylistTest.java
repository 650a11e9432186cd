/*
 * Robolectric tests of Playlist. A helper builds the same three tones from resource arrays with a
 * fixed key and a chosen repeat mode. The tests check how next and previous move the current index
 * under each repeat and shuffle mode, and how playlists are compared and searched. They also check
 * how an entry of type playlist is replaced by the tracks of a remote M3U served by
 * LocalHttpServer.
 */
package com.mivorio.dev27966.app202621;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call builds a fresh Playlist from the same four Audio19389 arrays under the key
     * Audio19637/test, so two calls differ only in their repeat mode.
     */
    private Playlist tones(Playlist.RepeatMode repeatMode) {
        Playlist.Builder builder = new Playlist.Builder(app).fromResources(app, R.array.Audio19389_track_files,
                R.array.Audio19389_track_titles, R.array.Audio19389_track_descriptions, R.array.Audio19389_track_types);
        builder.key = "Audio19637/test";
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = tones(Playlist.RepeatMode.OFF);
        // On a fresh OFF playlist, next lands on index 0 and previous from there is refused. At
        // the last index, 2, next is refused and the index stays put, while previous steps back to
        // 1.
        assertTrue(off.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, off.getCurrentIndex());
        assertFalse(off.previous());
        off.setCurrentIndex(2);
        assertFalse(off.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.previous());
        assertEquals(1, off.getCurrentIndex());

        // ONE_TRACK repeats only when a track ends: TRACK_ENDED keeps index 1, while MANUAL still
        // moves on to 2.
        Playlist one = tones(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertTrue(one.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        // ALL_TRACKS wraps both ways: next from 2 goes to 0, and previous from 0 goes back to 2.
        Playlist all = tones(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void theShuffleModeFieldGivesThePlayOrder() {
        Playlist playlist = tones(Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(1);
        // Shuffle is turned on by assigning the field directly, after the current index has
        // already been set to 1.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // Every index that next reaches must be new, and the loop stops when next returns false.
        // With three tracks the set must then hold all three, so under OFF a shuffle visits each
        // track once and then stops.
        while (playlist.next(Playlist.AdvanceReason.TRACK_ENDED))
            assertTrue(played.add(playlist.getCurrentIndex()));
        assertEquals(3, played.size());
        // Shuffling changes only the play order: item 0 is still the first file in the arrays.
        assertEquals("audio/tone_a4.wav", playlist.getItem(0).url);

        // Back in SEQUENTIAL, next from 0 moves to 1 again.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(0);
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void matchingAndLookups() {
        Playlist first = tones(Playlist.RepeatMode.OFF);
        Playlist second = tones(Playlist.RepeatMode.ALL_TRACKS);
        // Two playlists built from the same arrays and key match and have the same order, yet
        // sameAs called with the other as an Object is false.
        assertTrue(first.matches(second));
        assertFalse(first.sameAs((Object) second));
        assertTrue(first.hasSameOrder(second));
        assertFalse(first.matches(null));
        Playlist.Builder other = new Playlist.Builder(app);
        other.key = "Audio19636/test";
        // A playlist built under another key does not match, and neither does null.
        assertFalse(first.matches(other.build()));

        // indexOfUrl finds the third file by its URL, and indexOf finds an item taken from the
        // other playlist at the same position. Both give -1 when there is no such entry, including
        // for an empty item.
        assertEquals(2, first.indexOfUrl("audio/tone_e5.wav"));
        assertEquals(-1, first.indexOfUrl("audio/none.wav"));
        assertEquals(1, first.indexOf(second.getItem(1)));
        assertEquals(-1, first.indexOf(AudioItem.empty()));
    }

    @Test
    public void onlyArraysWithARemotePlaylistAreExpandable() {
        // Only the Audio19638 arrays hold an entry that counts as a remote playlist; the tone
        // arrays do not.
        assertTrue(Playlist.isExpandable(app, R.array.Audio19638_track_types, R.array.Audio19638_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio19389_track_types, R.array.Audio19389_track_files));
    }

    @Test
    public void expandingFetchesTheRemotePlaylistsTracks() throws Exception {
        // The M3U has one relative path with an EXTINF title and one absolute URL without a title,
        // so both kinds of entry get resolved.
        String m3u = "#EXTM3U\n#EXTINF:12,First song\n/files/one.mp3\nhttp://127.0.0.1:1/two.mp3\n";
        try (LocalHttpServer server = new LocalHttpServer("audio/x-mpegurl", m3u.getBytes(), false)) {
            // The second track is of type playlist, so building replaces it with the two M3U
            // entries: one asset plus two fetched tracks gives a size of 3.
            Playlist playlist = new Playlist.PlaylistBuilder("id", "title").addTracks(
                    new String[] { "audio/tone_a4.wav", server.url("/list.m3u") }, new String[] { "Tone", "List" },
                    new String[] { "a tone", "remote" }, new String[] { "asset", "playlist" }).build();
            assertEquals(3, playlist.size());
            assertEquals("First song", playlist.getItem(1).title);
            // The relative path is resolved against the server's URL, and the title comes from the
            // EXTINF line.
            assertEquals(server.url("/files/one.mp3"), playlist.getItem(1).url);
            // The absolute entry without an EXTINF line becomes a REMOTE item.
            assertEquals(AudioItem.Type.REMOTE, playlist.getItem(2).type);
        }
        // The test expects port 1 on loopback to refuse the connection. When the only entry's
        // playlist cannot be fetched, build returns null.
        assertNull(new Playlist.PlaylistBuilder("id", "title").addTracks(new String[] { "http://127.0.0.1:1/list.m3u" },
                new String[] { "List" }, new String[] { "" }, new String[] { "playlist" }).build());
    }
}
