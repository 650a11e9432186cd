/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step writes a PlaylistStatus both to the
 * status field, which the broadcasts read, and to private SharedPreferences under the key
 * "STATUS", which the static is... helpers read without a service instance. Expand and save work
 * on the static loadedPlaylist, which a successful load or expand, or setLoadedPlaylist, puts
 * there. Cancel requests arrive through onStartCommand on the main thread and set flags that the
 * worker checks after loading or building.
 */
package com.mivorio.dev27966.app202621;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev27966.app202621.Playlist.PlaylistBuilder;
import com.mivorio.dev27966.app202621.Playlist.PlaylistLoader;
import com.mivorio.dev27966.app202621.Playlist.PlaylistLoader.State;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio19390_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.mivorio.dev27966.app202621.Audio19390.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev27966.app202621.Audio19390.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev27966.app202621.Audio19390.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev27966.app202621.Audio19390.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "com.mivorio.dev27966.app202621.Audio19390.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev27966.app202621.Audio19390.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev27966.app202621.Audio19390.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev27966.app202621.Audio19390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev27966.app202621.Audio19390.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev27966.app202621.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev27966.app202621.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev27966.app202621.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev27966.app202621.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev27966.app202621.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev27966.app202621.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev27966.app202621.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev27966.app202621.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev27966.app202621.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREFS_NAME = "com.mivorio.dev27966.app202621.Audio19390.PlaylistManager";
    /**
     * Set only by a cancel request in onStartCommand and never cleared in this class, so every
     * later load or expand handled by the same instance is reported as cancelled. It is volatile
     * because the main thread writes it and the worker thread reads it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the builder of the most recent expand and keeps it after that expand finishes, so a
     * later load also counts the builder's cancelled state as a cancelled load.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Holds the loader of the most recent load or save; onStartCommand and onDestroy flag it
     * CANCELLED from the main thread.
     */
    private volatile PlaylistLoader playlistIo;
    /**
     * Holds the last value written by setStatus; broadcastError and broadcastPlaylistNotLoaded
     * send this field's name, so setStatus has to run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is shared by getLoadedPlaylist,
     * setLoadedPlaylist and the broadcast methods that replace it.
     */
    private static Playlist loadedPlaylist;

    public Audio19390_PlaylistManager() {
        super("Audio19390_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
     * falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio19390_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader error, stale data, a missing file or an IOException. The
     * cancel path leaves the status untouched.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistIo = new PlaylistLoader();
        if (this.playlistIo != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // load rather than its end.
                long now = System.currentTimeMillis();
                this.playlistIo.load(this, filename);
                // A failure the loader reports without throwing is an error too.
                if (this.playlistIo.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (this.playlistIo.isCancelled()) {
                    return null;
                }
                if (this.playlistIo.hasFailed()) {
                    return null;
                }
                // Example with the one-day default of 86,400,000 ms: a file stamped 25 hours
                // before now has an age of 90,000,000 and is STALE, and a timestamp after now
                // gives a negative age and is STALE too; a max age of 0 or less skips the check.
                long ageMillis = now - this.playlistIo.timestamp;
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.playlistIo.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, but loadedPlaylist is set only later, in
                // broadcastPlaylistLoaded, so a cancel noticed in onHandleIntent after this point
                // leaves AudioService holding a playlist that is never broadcast.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return null;
    }

    /**
     * Reads the persisted value rather than the field, so any component with a ContextWrapper can
     * query the status, even while no service instance exists.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // If no status is stored, UNKNOWN is returned. A stored name that matches no constant
        // makes valueOf throw.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * With no playlist, or a null or empty filename, it fails at once with ERROR_SAVING. Otherwise
     * the status goes to SAVING and then to SAVED with a saved broadcast, or to ERROR_SAVING with
     * an error broadcast if save throws IOException. The status is SAVING while the loader runs,
     * so onDestroy does not flag it as cancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.playlistIo = new PlaylistLoader(playlist);
        if (this.playlistIo != null) {
            try {
                this.playlistIo.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Writes the field first and then the preference, using commit, which blocks until the write
     * is done, so a static getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * Each identifier is added only when it is non-null; the status extra always carries the
     * current field value.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to run. A pending or running load is only flagged CANCELLED,
        // not interrupted.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistIo == null)) {
            if (this.playlistIo.isPending() || this.playlistIo.isRunning()) {
                this.playlistIo.state = State.CANCELLED;
            }
        }
        // The builder is cancelled only if it exists and is pending or running.
        if (!(this.expander == null || !this.expander.isPending() && !this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // The status goes to LOADING, then to ERROR_LOADING at once for a missing or empty
            // filename; otherwise it ends as whatever loadPlaylist sets, replaced by
            // CANCELLED_LOADING if any cancel flag is up.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist result = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over a result, so a playlist loaded just before a cancel
                // request is reported as CANCELLED_LOADING. A builder left cancelled by an earlier
                // expand also counts.
                if (this.cancelled || this.playlistIo != null && this.playlistIo.isCancelled() || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (result != null) {
                    broadcastPlaylistLoaded(filename, result);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    String oldId = loadedPlaylist.id;
                    Playlist playlist = null;
                    // Each resource id is 0 when its extra is absent, and Resources.getStringArray
                    // throws Resources.NotFoundException for an id it cannot find.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Saving follows only when the flag extra is true and the filename is not the
                    // empty string; a null filename still passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    if (!("".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
                        saveAfterExpanding = true;
                    }
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the id and name of the loaded one and copies
                            // author, description, copyright and imageUrl.
                            this.expander = new PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.author = loadedPlaylist.author;
                                this.expander.description = loadedPlaylist.description;
                                this.expander.copyright = loadedPlaylist.copyright;
                                this.expander.imageUrl = loadedPlaylist.imageUrl;
                                playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The builder can be cancelled from the main thread while addTracks or build
                    // runs, so its cancelled state is checked before the result, and a cancelled
                    // build is not published.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. It becomes loadedPlaylist
                        // in broadcastPlaylistExpanded.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        // Returning here leaves the final status as SAVED or ERROR_SAVING from
                        // savePlaylist, not EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldId);
                    }
                } else {
                    // With no playlist to expand, the request fails with ERROR_EXPANDING and an
                    // error broadcast that carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // For valid input savePlaylist sets SAVING again; it sets ERROR_SAVING when no
                // playlist has been loaded or the filename is null or empty.
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private void broadcastPlaylistExpanded(Playlist p) {
        if (p != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // loadedPlaylist is replaced before sending, so receivers that call getLoadedPlaylist
            // get the new playlist.
            loadedPlaylist = p;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist p) {
        if (p != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same order as the expanded broadcast: the static is updated first, and the filename
            // and id let receivers tell which load finished.
            loadedPlaylist = p;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so it can flag cancellation while onHandleIntent is busy
        // on the worker thread: it flags the loader, cancels the builder and stops the service.
        // The intent still goes to super, which queues it like any other request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistIo != null) {
                this.playlistIo.state = State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
