/*
 * Holds a playlist's tracks and its current track, and steps through them in list order or a
 * shuffled order under the repeat rules. Rows are indexed in list order, and a separate play order
 * of row indexes drives next and previous. That play order is remade when shuffleMode no longer
 * matches the mode it was made for. Builder makes a playlist straight from four resource arrays,
 * PlaylistBuilder fetches remote M3U entries and splices their tracks in, and PlaylistLoader saves
 * and restores a playlist as JSON in app-private storage. Playlist itself has no locking; the two
 * builders keep volatile state fields so another thread can cancel or poll them.
 */
package com.mivorio.dev27966.app202621;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current track and a play order. Rows keep the list's own order; the
 * play order is that order, or a shuffled one.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum CreationMode { AUTOMATIC }

    /** Why the player moves on: the user asked (MANUAL), or the track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public final String id;
    public final String title;
    public String description;
    public String imageUrl;
    public String author;
    public String copyright;
    public String link;
    /** Folder of the playlist's assets inside the app's assets, or null. */
    public String audioFolder;
    /**
     * Public and settable at any time; next and previous bring the play order in line with it
     * lazily through followShuffleMode.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Rows in the list's own order. The constructor keeps the list it is given, so Builder hands
     * it a copy.
     */
    private final List<AudioItem> items;
    /**
     * Play order: a permutation of the row indexes 0..size-1. For example, [2, 0, 1] plays row 2
     * first. It is built from the row count at construction.
     */
    private final List<Integer> order = new ArrayList<>();
    /** The mode the play order was made for; next and previous remake it when shuffleMode differs. */
    private ShuffleMode orderMode = ShuffleMode.SEQUENTIAL;
    /**
     * -1 means no current track; any other value is a valid row index, as setCurrentIndex
     * enforces.
     */
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        // Starts in list order, matching orderMode SEQUENTIAL; Builder.build and toPlaylist
        // shuffle afterwards when asked.
        listOrder();
    }

    /**
     * Resets the play order to 0, 1, ..., size-1.
     */
    private void listOrder() {
        order.clear();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        orderMode = ShuffleMode.SEQUENTIAL;
    }

    /** However shuffleMode was set, SHUFFLE plays a shuffled order and SEQUENTIAL the list's order. */
    private void followShuffleMode() {
        // Returns early when the order already matches, so a shuffled order is kept across steps
        // instead of being reshuffled at each one.
        if (orderMode == shuffleMode)
            return;
        if (shuffleMode == ShuffleMode.SHUFFLE)
            shuffle();
        else
            listOrder();
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The cache key of a row: its URL. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the current track: with three rows, 5 or -2 both store -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never reported as current, even when there is no current track.
        return index >= 0 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        // Returns the first row equal by AudioItem.sameAs, so with duplicates the earliest wins;
        // gives -1 when none matches.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).sameAs(item))
                return i;
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++)
            if (url != null && url.equals(items.get(i).url))
                return i;
        return -1;
    }

    /**
     * Moves to the next track of the play order. At a track's end ONE_TRACK stays on it; past the
     * last track ALL_TRACKS starts over and OFF stays put.
     *
     * @return false when there is no next track
     */
    public boolean next(AdvanceReason reason) {
        // An empty list has no order to walk.
        if (items.isEmpty())
            return false;
        followShuffleMode();
        // Repeat-one holds the track only at a natural end. A MANUAL next still moves on, and with
        // no current track there is nothing to repeat.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
            return true;
        // Finds the current row in the play order and steps one on. With no current track indexOf
        // gives -1, so position is 0 and the first track of the order plays.
        int position = order.indexOf(currentIndex) + 1;
        // Past the end: with order [2, 0, 1] and current row 1, position is 3, which wraps to 0
        // (row 2) only under ALL_TRACKS.
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the previous track of the play order; before the first, ALL_TRACKS wraps round. */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        followShuffleMode();
        // With no current track indexOf gives -1, so position is -2. The call then fails, unless
        // ALL_TRACKS picks the last track of the order.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        // Shuffles the existing permutation in place, then moves the current row to the front, so
        // the playing track stays put and next continues into the new order.
        Collections.shuffle(order);
        if (currentIndex != -1) {
            // Integer.valueOf makes remove drop the element equal to the index, not the element at
            // that position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        orderMode = ShuffleMode.SHUFFLE;
    }

    /** Whether both play their tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Compares by URL the tracks each playlist plays at every step of its play order; the
        // modes themselves are not compared.
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < order.size(); i++)
            if (!TextUtils.equals(items.get(order.get(i)).url, other.items.get(other.order.get(i)).url))
                return false;
        return true;
    }

    /** The same playlist: same id and the same tracks. */
    public boolean matches(Playlist other) {
        // Compares ids, then rows in list order with AudioItem.sameAs; the current track and the
        // play order don't count.
        if (other == null || !TextUtils.equals(id, other.id) || other.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++)
            if (!items.get(i).sameAs(other.items.get(i)))
                return false;
        return true;
    }

    /** The very same instance. */
    public boolean sameAs(Object other) {
        return this == other;
    }

    /** Marks the start of a sync pass; playlists share no state, so there is nothing to reset. */
    public static void beginSync() {
    }

    /** Whether the arrays name a remote playlist, whose tracks only expanding brings in. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Pairs the arrays up to the shorter one; a PLAYLIST-type entry counts only when it has a
        // file.
        for (int i = 0; i < types.length && i < files.length; i++)
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PLAYLIST && !TextUtils.isEmpty(files[i]))
                return true;
        return false;
    }

    /**
     * Zips the four arrays into items by index. files sets the count, so the other three must be
     * at least as long or the lookup throws.
     */
    private static List<AudioItem> itemsOf(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < files.length; i++)
            items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.Type.fromName(types[i])));
        return items;
    }

    /** Builds a screen's playlist, empty or straight from its four arrays. */
    public static class Builder {
        public String key;
        public CreationMode creationMode = CreationMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            items.addAll(itemsOf(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes)));
            return this;
        }

        public Playlist build() {
            // The key becomes the id and the title stays null. The rows are copied, so the
            // playlist does not share the builder's own list.
            Playlist playlist = new Playlist(key, null, new ArrayList<>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Shuffled here because the constructor always starts in list order; no track is
            // current yet, so the whole order is random.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Expands a playlist from four arrays: each remote playlist entry (an M3U file) is fetched and
     * replaced by its tracks, the other entries are taken as they are.
     */
    public static class PlaylistBuilder {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private final String id;
        private final String title;
        public String description;
        public String imageUrl;
        public String author;
        public String copyright;
        public String link;
        private String[] files, titles, descriptions, trackTypes;
        /**
         * Volatile so a cancel from another thread is seen by a running build: PENDING until build
         * starts, RUNNING during it, then DONE or CANCELLED.
         */
        private volatile State state = State.PENDING;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Keeps the arrays themselves and reads nothing until build, which needs them set first.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /** @return the expanded playlist, or null when a remote playlist could not be read */
        public Playlist build() {
            // A builder cancelled before it starts yields null without fetching anything.
            if (isCancelled())
                return null;
            state = State.RUNNING;
            List<AudioItem> items = new ArrayList<>();
            try {
                for (AudioItem entry : itemsOf(files, titles, descriptions, trackTypes)) {
                    // Cancellation is checked between entries only, so a fetch in progress runs to
                    // its end first.
                    if (isCancelled())
                        return null;
                    // A remote playlist is replaced in place by its tracks, keeping the overall
                    // order: entries A, P, B, with P holding x and y, give A, x, y, B.
                    if (entry.type == AudioItem.Type.PLAYLIST)
                        items.addAll(readM3u(entry));
                    else
                        items.add(entry);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Any failed fetch drops the whole result; a cancel that came in meanwhile keeps
                // the state CANCELLED.
                if (!isCancelled())
                    state = State.DONE;
                return null;
            }
            Playlist playlist = new Playlist(id, title, items);
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.copyright = copyright;
            playlist.link = link;
            // A cancel during the last steps keeps CANCELLED, but the built playlist is still
            // returned.
            if (!isCancelled())
                state = State.DONE;
            return playlist;
        }

        /**
         * Reads an M3U list. The text after an #EXTINF line's first comma titles the next URL
         * line, and other # lines are skipped. Each URL line becomes a REMOTE track carrying the
         * entry's description.
         */
        private static List<AudioItem> readM3u(AudioItem entry) throws IOException {
            List<AudioItem> tracks = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(entry.url).openConnection();
            // Decoded as UTF-8 whatever the server declares; the connection is disconnected even
            // when reading fails.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String title = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // An #EXTINF line without a comma carries no title and, since it starts with
                    // #, is skipped.
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative lines resolve against the list's own URL, so a bare file name
                        // lands beside the list file; absolute lines stay as they are.
                        String url = new URL(new URL(entry.url), line).toString();
                        // Without an #EXTINF title, the track's URL serves as its title.
                        tracks.add(new AudioItem(title != null ? title : url, url, entry.description, AudioItem.Type.REMOTE));
                        // A title is used for one track only.
                        title = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return tracks;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /** Reads and writes a playlist as JSON in a file of the app's private storage. */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED; load polls it between reads.
         */
        public volatile State state = State.PENDING;
        /** When the loaded file was last written, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        /**
         * The parsed file, set only by a load that reaches DONE; toPlaylist needs it.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        /**
         * For saving: save writes this playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the whole file before parsing. The state is RUNNING meanwhile and DONE after; a
         * read or parse error sets FAILED, and a cancel that came in leaves CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int read;
                // Stops reading as soon as the state turns CANCELLED, checked after every chunk of
                // up to 8192 bytes.
                while ((read = in.read(buffer)) != -1 && state != State.CANCELLED)
                    bytes.write(buffer, 0, read);
                // A cancelled load returns quietly, with json left as it was and the timestamp
                // unchanged.
                if (state == State.CANCELLED)
                    return;
                json = new JSONObject(bytes.toString("UTF-8"));
                // File.lastModified gives milliseconds, or 0 when the time can't be read.
                timestamp = context.getFileStreamPath(filename).lastModified();
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                // A read error after a cancel keeps CANCELLED but is still thrown.
                if (state != State.CANCELLED)
                    state = State.FAILED;
                throw e;
            }
        }

        /**
         * Rebuilds a playlist from the JSON of a successful load. A missing items array, a missing
         * shuffle or repeat mode, or an unknown enum name fails it as an IOException with state
         * FAILED.
         */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                List<AudioItem> items = new ArrayList<>();
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // type is required and must be an AudioItem.Type name; title, url and
                    // description fall back to empty strings when missing.
                    AudioItem item = new AudioItem(track.optString("title"), track.optString("url"),
                            track.optString("description"), AudioItem.Type.valueOf(track.getString("type")));
                    // The tag fields go through the helper below, so a missing value reads back as
                    // null rather than as an empty string.
                    item.artist = optString(track, "artist");
                    item.album = optString(track, "album");
                    item.year = optString(track, "year");
                    items.add(item);
                }
                Playlist result = new Playlist(optString(json, "id"), optString(json, "title"), items);
                result.description = optString(json, "description");
                result.imageUrl = optString(json, "imageUrl");
                result.author = optString(json, "author");
                result.copyright = optString(json, "copyright");
                result.link = optString(json, "link");
                result.audioFolder = optString(json, "audioFolder");
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Goes through setCurrentIndex, so a saved index beyond the rows, or a missing
                // one, becomes -1.
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                // The play order itself is not saved, so a shuffled playlist gets a fresh random
                // order with the current track first.
                if (result.shuffleMode == ShuffleMode.SHUFFLE)
                    result.shuffle();
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * isNull is true for a missing key as well as for a JSON null, so both give null.
         */
        private static String optString(JSONObject json, String name) {
            return json.isNull(name) ? null : json.optString(name);
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // JSONObject.put with a null value drops the key, so null fields are absent from
                // the file and toPlaylist reads them back as null.
                JSONObject json = new JSONObject()
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                        .put("author", playlist.author).put("copyright", playlist.copyright).put("link", playlist.link)
                        .put("audioFolder", playlist.audioFolder)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items)
                    tracks.put(new JSONObject().put("title", item.title).put("url", item.url)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                // Written as UTF-8, the charset load decodes with.
                out.write(json.put("items", tracks).toString().getBytes(StandardCharsets.UTF_8));
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
