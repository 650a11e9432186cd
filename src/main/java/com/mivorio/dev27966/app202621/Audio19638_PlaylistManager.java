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

public class Audio19638_PlaylistManager extends IntentService {
    // IntentService can perform various tasks for Audios.
    // These values should be unique strings, but they just need to be different from any other
    // IntentService action in the same Package.

    // Extras use a shorter prefix than the actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.mivorio.dev27966.app202621.PlaylistManager.";

    // Name of the SharedPreferences file that keeps the last status.
    private static final String PREFS_NAME = "com.mivorio.dev27966.app202621.Audio19638.PlaylistManager";

    // Default acceptable max age of a loaded Playlist: one day.
    private static final long MILLISECONDS_PER_DAY = 86400000L;

    // This action loads a Playlist from a file.
    private static final String LOAD = getPrefix()+"action.LOAD";

    // This action expands the shared Playlist with tracks from array resources.
    private static final String EXPAND = getPrefix()+"action.EXPAND";

    // This action saves the current Playlist to a file.
    private static final String SAVE = getPrefix()+"action.SAVE";

    // This action cancels the current processing.
    private static final String CANCEL = getPrefix()+"action.CANCEL";

    // There are various extra data items that IntentService needs to serve this Session.
    // Depending on which task (essentially which intent action) Audios is asking this
    // IntentService to handle, different extra data will be needed.
    // These strings give the "names" of the extras.

    public static final String FILENAME = EXTRA_PREFIX+"extra.FILENAME";

    // Acceptable max age (in msecs) of the loaded Playlist before deciding to set
    // STALE status.
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";

    // Arrays of data are being passed to the expander in the form of R.array resources.
    // We can't pass an actual object. Instead we pass the int id of the array.
    private static final String FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";

    // This boolean (default false) means expand the Playlist and then save it.
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";

    // IntentService will broadcast its status.
    // These are the "names" of the broadcasts.

    // This broadcast signifies that the Session just finished loading the Playlist.
    private static final String PLAYLIST_LOADED =
        getPrefix()+"broadcast.PLAYLIST_LOADED";

    private static final String PLAYLIST_NOT_LOADED =
        getPrefix()+"broadcast.PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_SAVED =
        getPrefix()+"broadcast.PLAYLIST_SAVED";

    private static final String PLAYLIST_EXPANDED =
        getPrefix()+"broadcast.PLAYLIST_EXPANDED";

    // This broadcast signifies that processing failed or was cancelled.
    // The STATUS extra carries the status. It allows Audios to decide whether to re-try or notify someone.
    private static final String ERROR =
        getPrefix()+"broadcast.ERROR";

    // This is the name of the STATUS extra.
    private static final String STATUS = EXTRA_PREFIX+"extra.STATUS";

    // This is the name of the PLAYLIST_ID extra.
    private static final String PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";

    private LocalBroadcastManager broadcastManager;

    // These are volatile so they can be cancelled by onDestroy.
    // In Service, onDestroy is run on the main (UI) thread.
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only in onStartCommand and never cleared for the life of this service instance.
     */
    private volatile boolean cancelled;

    // This is the last status this IntentService recorded. It is also kept in SharedPreferences.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio19638_PlaylistManager() {
        super("Audio19638_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(LOAD, null,
                context, Audio19638_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // Zero skips the max_age > 0 staleness test in loadPlaylist.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);    // unlimited age

        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed; only a
     * successful load sets FRESH and calls AudioService.onPlaylistLoaded.
     */
    private Playlist loadPlaylist(String filename, long max_age) {

        // Loader will do the loading and return a Playlist.
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return null;
        }

        Playlist result = null;

        try {
            // Taken before loading, so the age is measured from when the load started.
            final long now = System.currentTimeMillis();

            // This loads the Playlist file.
            loader.load(this, filename);
            // A failure the loader reports without throwing is an error too.
            if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);

            // If the loader was cancelled or otherwise incomplete, don't even try to build the Playlist
            if ((loader.isCancelled() || loader.hasFailed())) {
                // Returns null; the caller's cancel check then chooses between
                // CANCELLED_LOADING and a PLAYLIST_NOT_LOADED broadcast.
                return result;
            }

            // Age of the loaded Playlist.
            final long age = now-loader.timestamp;

            // If max_age is > 0, the Playlist is stale when it is older than that.
            if (max_age > 0 && (age < 0 || age > max_age)) {
                // Reached when max_age > 0 and the age is negative or too large: with max_age
                // 86400000 and a file stamped 90000000 ms before now, age 90000000 exceeds it, so
                // STALE and null.
                setStatus(PlaylistStatus.STALE);
                return result;
            }

            // If max age stuff passed muster, build the list from loader into a Playlist.
            result = loader.toPlaylist(this);

            // If all worked, refresh status.
            setStatus(PlaylistStatus.FRESH);

            // Hand the freshly loaded Playlist to the audio service.
            AudioService.onPlaylistLoaded(result);
        } catch (FileNotFoundException ex) {
            // The status set here is what PLAYLIST_NOT_LOADED carries in its STATUS extra.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Reads the persisted status, so it works whether or not the service is running; UNKNOWN when
     * nothing was stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // The stored value is a name written by saveStatus; valueOf throws
            // IllegalArgumentException for any string that is not a PlaylistStatus constant.
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Static because the action and broadcast constants above call it from their initializers;
     * extras use EXTRA_PREFIX instead.
     */
    public static String getPrefix() {
        return "com.mivorio.dev27966.app202621.Audio19638.PlaylistManager.";
    }

    // The Playlist shared with the rest of the app.
    private static Playlist sharedPlaylist;
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    // Save the loaded/expanded Playlist to a file.
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename records ERROR_SAVING; the FILENAME extra is
        // left out of the error when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Save the Playlist to the file
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Wrapped for saving.
    private void setStatus(PlaylistStatus status) {
        // This field feeds the STATUS extra of error and not-loaded broadcasts, so every caller
        // sets status before broadcasting.
        this.status = status;
        // The key must match the "STATUS" key read by getStatus.
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Broadcast that the Playlist was saved.
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // This method saves the status in case Audios is not around to catch it at
    // the time that that status came out.
    // SharedPreferences stores a String, so, the status is stored as its String "name".
    private void saveStatus(String property, PlaylistStatus status) {

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(property, status.name());
                // commit() writes synchronously on this worker thread, so a later getStatus from
                // another component sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlist_id) {
        // This is an un-resolved error.
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must have set it first.
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading as well as LOADING.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned only here; onHandleIntent always runs after onCreate, so broadcasts there can
        // use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone while status is SAVING.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        // Cancel the expander if it is still working.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    // IntentService doesn't normally return a result.
    // It broadcasts one instead, preferably.
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may hand a null intent to this method, so it is ignored.
        if (intent == null) {
            return;
        }

        Playlist playlist = null;

        final String action = intent.getAction();

        if (LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(FILENAME);
            // A missing MAX_AGE_MILLISECS falls back to one day; createLoadIntent always puts 0L,
            // which turns the age check off.
            final long max_age = intent.getLongExtra(MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);

            // A missing FILENAME extra comes back as null and is rejected here along with the
            // empty string.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, max_age);

            // If the cancelled flag was set by a cancellation command
            // or the Loader was cancelled
            if (cancelled || (loader != null && loader.isCancelled())
                    // or the expander was cancelled
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // If I loaded a Playlist, broadcast it.
            if (playlist != null) {
                // Now prepare a broadcast to tell the activity to refresh.
                final Intent loaded = new Intent();
                loaded.setAction(PLAYLIST_LOADED);
                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced only after a load that produced a playlist and was not cancelled; the
                // static field outlives this service instance.
                sharedPlaylist = playlist;              // share the loaded Playlist
                loaded.putExtra(FILENAME, filename);
                loaded.putExtra(PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loaded);
            } else {
                // Now prepare a broadcast to tell the activity that the load FAILED.
                final Intent notLoaded = new Intent();
                notLoaded.setAction(PLAYLIST_NOT_LOADED);
                notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                notLoaded.putExtra(STATUS, status.name());
                notLoaded.putExtra(FILENAME, filename);
                broadcastManager.sendBroadcast(notLoaded);
            }
        } else if (EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // The active playlist will be used to build an expanded playlist.
            // It may be NULL.
            Playlist from = sharedPlaylist;

            if (from == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Captured before expanding so cancel and error broadcasts name the source playlist
            // even after sharedPlaylist is replaced.
            final String from_id = from.id;

            // An absent extra yields id 0, and getStringArray throws Resources.NotFoundException
            // for an id that does not exist.
            final int files_res_id = intent.getIntExtra(FILES_RES_ID, 0);
            final int titles_res_id = intent.getIntExtra(TITLES_RES_ID, 0);
            final int descriptions_res_id = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
            final int track_types_res_id = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(FILENAME);
            // False for an empty filename or when SAVE_AFTER_EXPANDING is absent; a null filename
            // passes this test and savePlaylist then reports ERROR_SAVING.
            final boolean then_save = !"".equals(filename) &&
                    intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

            // Did the user cancel this before we could even start it?
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, from.id);
                return;
            } else if (from != null) {

                Resources rsrcs = getResources();

                if (rsrcs != null) {
                    expander = new Playlist.PlaylistBuilder(from.id, from.title);

                    if (expander != null) {
                        // Grab the arrays I'll require for the expanded Playlist.
                        final String[] files = rsrcs.getStringArray(files_res_id);
                        final String[] titles = rsrcs.getStringArray(titles_res_id);
                        final String[] descriptions = rsrcs.getStringArray(descriptions_res_id);
                        final String[] track_types = rsrcs.getStringArray(track_types_res_id);

                        // Populate all non-Track fields from the Playlist being expanded.
                        expander.description = from.description;
                        expander.imageUrl = from.imageUrl;
                        expander.author = from.author;
                        expander.copyright = from.copyright;

                        playlist = expander.addTracks(
                                files,
                                titles,
                                descriptions,
                                track_types).build();
                    }
                }
            }

            // If cancel came in while expanding, cancel out.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, from_id);
                return;
            }

            // If I expanded a Playlist, tell the world about this great event.
            if (playlist != null) {
                // Set before the broadcast and the optional save; saving then moves status on to
                // SAVING, SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);

                // Let the audio service know the Playlist was expanded.
                AudioService.onPlaylistExpanded(playlist);

                // Now prepare a broadcast to tell the activity to refresh.
                if (playlist != null) {
                    final Intent expanded = new Intent();
                    expanded.setAction(PLAYLIST_EXPANDED);
                    expanded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced only when expansion produced a playlist and was not cancelled.
                    sharedPlaylist = playlist;                  // share the expanded Playlist
                    expanded.putExtra(PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(expanded);
                }

                // If I also need to save it, use the same save method.
                if (then_save) {
                    this.savePlaylist(playlist, filename);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, from_id);
            }

        } else if (SAVE.equals(action)) {
            // Saves whatever sharedPlaylist holds; if nothing was loaded or expanded it is null
            // and savePlaylist records ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(FILENAME);

            this.savePlaylist(sharedPlaylist, filename);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Capture a CANCEL command sent to the service.
            if (CANCEL.equals(intent.getAction())) {
                // onStartCommand runs on the main thread before the intent is queued, so setting
                // the flag here reaches a LOAD or EXPAND already running in onHandleIntent; a
                // queued CANCEL would only be seen after that work ends.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // Every intent, CANCEL included, still goes to super, which queues it for onHandleIntent;
        // there CANCEL matches no branch and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
