/*
 * Runs playlist work off the main thread as an IntentService: loading a playlist file, expanding
 * the current playlist with tracks from string-array resources, and saving it to a file. Each
 * action starts from onHandleIntent, which records progress through setStatus and reports results
 * as local broadcasts. The status is stored both in a field and in SharedPreferences, so the
 * static readStatus/isLoading/isSaving/isExpanding helpers can query it from any component. The
 * loaded or expanded playlist is kept in the static currentPlaylist, which later SAVE and EXPAND
 * requests read. A CANCEL intent is acted on in onStartCommand, which flags the running loader or
 * expander while onHandleIntent is still busy with earlier work.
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

public class Audio19637_PlaylistManager extends IntentService {

    // Various actions
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev27966.app202621.Audio19637.PlaylistManager.action.LOAD";
    /**
     * Every ACTION_ and BROADCAST_ACTION_ constant begins with the string returned by
     * getActionPrefix; the EXTRA_ keys use a different prefix.
     */
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev27966.app202621.Audio19637.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev27966.app202621.Audio19637.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev27966.app202621.Audio19637.PlaylistManager.action.CANCEL";

    // Various parameters
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev27966.app202621.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev27966.app202621.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev27966.app202621.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev27966.app202621.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev27966.app202621.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev27966.app202621.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev27966.app202621.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev27966.app202621.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev27966.app202621.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Broadcast constants
    private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev27966.app202621.Audio19637.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev27966.app202621.Audio19637.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev27966.app202621.Audio19637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev27966.app202621.Audio19637.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev27966.app202621.Audio19637.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // SharedPreferences file and status key
    private static final String SP_NAME = "com.mivorio.dev27966.app202621.Audio19637.PlaylistManager";
    private static final String SP_STATUS = "STATUS";

    // Keep a reference to the current playlist. This is static so that it outlives a single
    // instance of the service
    private static Playlist currentPlaylist;

    // Used to manage broadcasts. As this is a LocalBroadcastManager all broadcasts are local to the app
    private LocalBroadcastManager broadcastManager;

    // Used to load a playlist from file
    private volatile Playlist.PlaylistLoader playlistLoader;

    // Used to expand a playlist during creation
    private volatile Playlist.PlaylistBuilder playlistExpander;

    // The status is also kept in a SharedPreference so it can be read without a running service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // With this the loading and expansion can be cancelled
    private volatile boolean cancelled;


    @SuppressWarnings("unused")
    public Audio19637_PlaylistManager() {
        super("Audio19637_PlaylistManager");
    }

    /**
     * Builds an explicit intent aimed at this service with the load action and the file name.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(Audio19637_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context,
                Audio19637_PlaylistManager.class);
        i.putExtra(Audio19637_PlaylistManager.EXTRA_FILENAME, filename);
        // No age limit
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null when cancelled, failed, stale, missing or unreadable. Only a successful load
     * sets FRESH and notifies AudioService. A cancel reported by the loader leaves the status
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {

            try {
                long now = System.currentTimeMillis();

                // The loader may report cancellation or failure through its state rather than by
                // throwing, so both are checked after load returns.
                playlistLoader.load(this, filename);
                // A failure the loader reports without throwing is an error too.
                if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);

                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // Cancelled or failed: nothing to return
                    return playlist;
                }

                // Age is measured from the time taken just before loading. With the 24-hour
                // default of 86,400,000 ms, a timestamp 90,000,000 ms old gives an age above the
                // limit, so the playlist is STALE; a timestamp in the future gives a negative age
                // and is STALE too.
                long playlistAge = now - playlistLoader.timestamp;

                // A playlist that is too old, or dated in the future, counts as stale
                if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // Loaded OK. Return the playlist.
                playlist = playlistLoader.toPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService receives the playlist here, before onHandleIntent stores it in
                // currentPlaylist and sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                // A missing file gets its own status, which the NOT_LOADED broadcast then carries.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status written by saveStatus without needing a running service; with no stored
     * value the result is UNKNOWN. A stored string that matches no PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(SP_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev27966.app202621.Audio19637.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves only with a playlist and a non-empty file name; otherwise, or when save throws
     * IOException, the status becomes ERROR_SAVING and an error broadcast carries the file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // The loader is rebuilt around the playlist to be saved, which is why onDestroy skips
            // cancelling it while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {

                try {
                    // Save the playlist to a file
                    playlistLoader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    // The SAVED status is set before the broadcast, so a receiver calling
                    // readStatus already sees it.
                    broadcastPlaylistSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }

            }

        } else {
            error = true;
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The error broadcast takes its EXTRA_STATUS from the status field, so ERROR_SAVING
            // must be set first.
            broadcastError(filename, null);
        }

    }

    /**
     * Updates the field used in broadcasts and the stored copy used by readStatus. The commit in
     * saveStatus writes synchronously, so the new value is readable as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus(SP_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the most recent status set by setStatus, so each caller sets the matching error
        // or cancel status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading here, and isSaving counts it as saving too, because an
        // expand may end with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // If loading was started try to cancel, but not while saving
        if (status != PlaylistStatus.SAVING) {
            // Only a pending or running loader is marked cancelled. Its state is set directly,
            // unlike the expander, which is cancelled through cancel().
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default, 86,400,000 ms, applies only when the extra is missing;
                // createLoadIntent always passes 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked before the null result, so a cancelled load sends an
                // error broadcast with CANCELLED_LOADING rather than a NOT_LOADED broadcast.
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled() ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                    return;

                } else if (playlist == null) {
                    // The NOT_LOADED broadcast carries the status loadPlaylist left behind:
                    // NOT_FOUND, STALE or ERROR_LOADING.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(Audio19637_PlaylistManager.EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);

                    return;
                }

                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    // Save as the current playlist for the rest of the app to use
                    currentPlaylist = playlist;

                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(i);
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist left by an earlier load or expand; without one
                // it ends at once with ERROR_EXPANDING.
                Playlist dataPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (dataPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {

                    String playlistId = dataPlaylist.id;

                    // The four array resource ids default to 0 when absent, so the sender must
                    // supply all of them for getStringArray to find the arrays.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Save after expanding optional
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name disables the save. A null file name with the flag set
                    // still reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ?
                            false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, dataPlaylist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (dataPlaylist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // The builder receives id and title through its constructor, and
                            // author, description, image URL and link are copied from the source
                            // playlist below.
                            playlistExpander = new Playlist.PlaylistBuilder(dataPlaylist.id, dataPlaylist.title);

                            if (playlistExpander != null) {

                                String[] filenames = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);

                                playlistExpander.author = dataPlaylist.author;
                                playlistExpander.description = dataPlaylist.description;
                                playlistExpander.imageUrl = dataPlaylist.imageUrl;
                                playlistExpander.link = dataPlaylist.link;
                                expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions,
                                        trackTypes).build();

                            } // Builder Null
                        } // Resources Null
                    } // dataPlaylist

                    // A cancel sent through onStartCommand during addTracks or build shows up here
                    // on the builder, so the expanded result is dropped and CANCELLED_EXPANDING is
                    // reported.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist; currentPlaylist is replaced
                        // only afterwards.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // Save as the current playlist for the rest of the app to use
                            currentPlaylist = expandedPlaylist;

                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(i);
                        }

                        // The save runs after the EXPANDED broadcast, and the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }


            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {

                // SAVING is set here before savePlaylist runs, so it is recorded even when the
                // arguments are invalid and the status becomes ERROR_SAVING right after.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // This flag is never reset inside the service, so it affects later load and expand
                // checks for as long as this instance lives.
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                this.stopSelf();
            }
        }

        // The super call queues the intent, so a CANCEL also reaches onHandleIntent later, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
