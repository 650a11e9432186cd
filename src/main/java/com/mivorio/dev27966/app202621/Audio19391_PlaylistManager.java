/*
 * Runs playlist jobs one at a time on the IntentService worker thread. A load intent reads a saved
 * playlist file and rejects it if it is too old. An expand intent builds a full playlist from
 * string-array resources, using the held playlist as a template. A save intent writes the held
 * playlist to a file. Each result goes into one static playlist that other classes in the package
 * can read, and is announced through local broadcasts carrying the filename, playlist id or
 * status. The status is also mirrored into private shared preferences for the static queries, and
 * a cancel intent is intercepted in onStartCommand so that running work stops early.
 */
package com.mivorio.dev27966.app202621;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio19391_PlaylistManager
		extends IntentService {
    private static final String EXTRA_PREFIX = "com.mivorio.dev27966.app202621.PlaylistManager.extra.";

    private LocalBroadcastManager broadcastManager;
    /**
     * Last status set by this instance. It is volatile because onStartCommand and onDestroy run on
     * the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and read by the worker between steps.
     */
    private volatile boolean cancelled;
    /**
     * Builder from the latest expand, kept in a field so that a cancel or onDestroy can stop it
     * mid-build.
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Loader from the latest load or save. savePlaylist replaces it with a loader that wraps the
     * playlist being written.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Static, so it outlives each service instance and is shared through getPlaylist and
     * setPlaylist.
     */
    private static Playlist playlist;

    static Playlist getPlaylist() {
        return playlist;
    }

    static void setPlaylist(final Playlist playlist) {
        Audio19391_PlaylistManager.playlist = playlist;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev27966.app202621.Audio19391.PlaylistManager.";
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both queries are true
     * during an expand.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status that setStatus persisted and falls back to UNKNOWN when nothing is stored.
     * The stored text must be an enum constant name, or valueOf throws.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev27966.app202621.Audio19391.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null  &&  prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio19391_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		// A maximum age of 0 turns off the staleness check in openAndLoadPlaylist, so the file
		// loads whatever its timestamp.
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public Audio19391_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio19391_PlaylistManager.class.getSimpleName());
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here, because onHandleIntent and the broadcast helpers all send through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called on the worker thread for each queued intent in turn, and dispatches on the action
     * string.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename  = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // When the extra is missing, the default is 24*60*60*1000 = 86,400,000 ms, which
                // is one day. createLoadIntent always supplies 0.
                final long   maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 24*60*60*1000);
                if (filename != null  &&  !"".equals(filename)) {
                    final Playlist playlist = openAndLoadPlaylist(filename, maxAgeMillis);

                    // A cancel can arrive while the file is being read. If the flag or either
                    // worker reports cancellation, the result is dropped and CANCELLED_LOADING is
                    // broadcast, even when a playlist was loaded.
                    if ( ! cancelled  &&  (loader == null || !loader.isCancelled())  &&  (builder == null || !builder.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent notification = new Intent();
                                notification.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                notification.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast, so receivers that
                                // call getPlaylist see the new one.
                                setPlaylist(playlist);
                                notification.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                                notification.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(notification);
                            }
                        }
                        else {
                            final Intent notification = new Intent();
                            notification.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            notification.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is the one openAndLoadPlaylist left behind, such as
                            // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
                            // was loaded.
                            notification.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                            notification.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                            broadcastManager.sendBroadcast(notification);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // Reached when the filename is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs a playlist that was already loaded or set; its id, title and
                // metadata are copied into the new one.
                final Playlist template = getPlaylist();
                if (template != null) {
                    final String   playlistId   = template.id;
                    // Each id is passed to getStringArray without a check, so each must name a
                    // string-array resource.
                    final int filesResId        = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID",        0);
                    final int titlesResId       = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID",       0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId   = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID",  0);
                    final String filename       = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // A save needs the flag set and a filename that is not empty. A null filename
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    final boolean savePlaylist  = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

                    final Playlist playlist = expandPlaylist(template, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    // The builder's cancellation is checked first, so a cancelled build is
                    // reported as cancelled even if build returned a playlist.
                    if (builder != null  &&  builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is told before the broadcast goes out and before any
                        // save.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent notification = new Intent();
                            notification.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            notification.addCategory(Intent.CATEGORY_DEFAULT);
                            setPlaylist(playlist);
                            notification.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(notification);
                        }

                        if (savePlaylist) {
                            // savePlaylist moves the status on from EXPANDED to SAVING, then to
                            // SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whichever static playlist is held. A null playlist ends in ERROR_SAVING.
                final Playlist playlist = getPlaylist();
                final String filename   = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is busy. The cancel intent is still passed on to super, and onHandleIntent ignores
     * it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state field directly.
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING, because savePlaylist puts the
        // loader that writes the file into this field.
        if (status != PlaylistStatus.SAVING  &&  loader != null  &&  (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (builder != null  &&  (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    private Playlist expandPlaylist(final Playlist template,
                                    final int filesResId,
                                    final int titlesResId,
                                    final int descriptionsResId,
                                    final int trackTypesResId) {
        Playlist playlist = null;

        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, template.id);
        }
        else if (template != null) {
            final Resources resources = getResources();
            if (resources != null) {
                // Assigned to the field before the build, so onStartCommand or onDestroy can
                // cancel it while the build runs.
                builder = new Playlist.PlaylistBuilder(template.id, template.title);
                if (builder != null) {
                    final String[] files = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                    builder.description = template.description;
                    builder.imageUrl = template.imageUrl;
                    builder.author = template.author;
                    builder.copyright = template.copyright;
                    playlist = builder
                            .addTracks(files, titles, descriptions, trackTypes)
                            .build();
                }
            }
        }
        return playlist;
    }

    /**
     * Returns the playlist only when the load succeeds, is not cancelled and falls within the age
     * limit, and sets the status for each outcome: FRESH, STALE, NOT_FOUND or ERROR_LOADING. A
     * cancelled load that has not failed leaves the status at LOADING and returns null.
     */
    private Playlist openAndLoadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field so that a cancel intent can reach it during load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus failure;
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A failure the loader reports without throwing is an error too.
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);

                if (!loader.isCancelled()  &&  !loader.hasFailed()) {
                    // Example: now = 10,000 and a timestamp of 4,000 give an age of 6,000; with a
                    // limit of 5,000 the result is STALE.
                    final long playlistAge = now - loader.timestamp;
                    // A saved playlist older than the allowed age (or dated in the future) is not loaded.
                    if (maxAgeMillis > 0  &&  (playlistAge < 0  ||  playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        // playlist is still null here, so a stale file yields no playlist.
                        return playlist;
                    }
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service is told before the caller broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException e) {
                // This catch comes before IOException because FileNotFoundException is a subclass
                // of it.
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * The STATUS extra reads the current field, so callers set the status before calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent notification = new Intent();
        notification.setAction(getActionPrefix() + "broadcast.ERROR");
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null) {
            notification.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null) {
            notification.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(notification);
    }

    /**
     * Keeps the field for this instance and the preference for the static queries in step. commit
     * writes synchronously, which is acceptable on the worker thread.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev27966.app202621.Audio19391.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Any failure, including a null playlist or a null or empty filename, ends in ERROR_SAVING and
     * an error broadcast that carries the filename if there is one.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if (playlist != null  &&  filename != null  &&  !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load-time loader, so a later cancel acts on this writer.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this,filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                saved = true;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        if ( ! saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(final String filename) {
        final Intent notification = new Intent();
        notification.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        broadcastManager.sendBroadcast(notification);
    }
}
