/*
 * Runs playlist requests (load, expand, save, cancel) in an IntentService, one queued intent at a
 * time on its worker thread. Each step records a PlaylistStatus in private shared preferences so
 * the UI can poll it, and each outcome is reported through a local broadcast. The static
 * currentPlaylist is the shared state: a successful load or expand replaces it, and expand and
 * save both read it, so one must be set (by a load or setCurrentPlaylist) before those requests
 * are useful. Cancellation arrives on the main thread through onStartCommand and flags the loader
 * and builder that the worker thread is using.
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

/**
 * Asynchronous service loading, expanding and saving playlists.
 *
 */
public class Audio19636_PlaylistManager extends IntentService {
	/**
	 * Request actions dispatched by onHandleIntent; CANCEL is also intercepted in onStartCommand
	 * so it takes effect while another request is running.
	 */
	static final String ACTION_LOAD = "com.mivorio.dev27966.app202621.Audio19636.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.mivorio.dev27966.app202621.Audio19636.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.mivorio.dev27966.app202621.Audio19636.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.mivorio.dev27966.app202621.Audio19636.PlaylistManager.action.CANCEL";
	
	/**
	 * Result actions sent through the local broadcaster, each with CATEGORY_DEFAULT added.
	 */
	static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev27966.app202621.Audio19636.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev27966.app202621.Audio19636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED 
			= "com.mivorio.dev27966.app202621.Audio19636.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev27966.app202621.Audio19636.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.mivorio.dev27966.app202621.Audio19636.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Name of the private preferences file; the status itself is stored under the key "STATUS".
	 */
	private static final String PREFS_NAME = "com.mivorio.dev27966.app202621.Audio19636.PlaylistManager";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev27966.app202621.PlaylistManager.";

	// Action extras
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Maximum playlist age in milliseconds; zero or less accepts a file of any age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * String-array resource IDs for the expansion; a missing extra reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the save file name extra is not an empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// Passed on sending broadcasts
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * Carried by loaded, expanded and error broadcasts so receivers can tell which playlist is
	 * meant.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Builds an explicit intent for this service; because max age is 0, a load started this way is
	 * accepted whatever the file's timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio19636_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	// This is only ever updated by this service, so doesn't have to be volatile, but want it fresh
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and checked by the load and expand paths after their work.
	 */
	private volatile boolean cancelled;	// Volatile as Intent received on another thread
	
	/**
	 * Obtained in onCreate and used by every broadcast this service sends.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives each service instance and is read by other components through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced on the worker thread and read on the main thread by onStartCommand and onDestroy;
	 * the same field holds the loader for both loading and saving.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	public Audio19636_PlaylistManager() {
		super("Audio19636_PlaylistManager");
	}
	
	/**
	 * Returns the prefix that begins each ACTION_ constant above.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev27966.app202621.Audio19636.PlaylistManager.";
	}
	
	/**
	 * Retrieve the current playlist status from the Shared Preferences.
	 * @param context Context to use to retrieve Shared Preferences
	 * @return The previously saved playlist status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when the preferences or the key are absent; valueOf throws
		// IllegalArgumentException if the stored text is not a PlaylistStatus name.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs 
				= context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(
						prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			} else {
				result = PlaylistStatus.UNKNOWN;
			}
		}
		
		return result;
	}
	
	/**
	 * Save the specified playlist status to the Shared Preferences.
	 * @param name Preference name
	 * @param status New status to store in the specified preference
	 */
	private void saveStatusPreference(String name, PlaylistStatus status) {
		final SharedPreferences prefs 
				= getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so a UI reading the status right after sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Set the status of the service (saving it to shared prefereces for access 
	 * by the UI).
	 * @param status New value for status
	 */
	private void setStatus(PlaylistStatus status) {
		// Kept in memory as well because broadcastError reads this field, so status must be set
		// before each error broadcast.
		this.status = status;
		saveStatusPreference("STATUS", status);
	}
	
	/**
	 * Reads the persisted status, so it reflects the last value written by any instance of this
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) { 
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)); 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) { 
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)); 
	}
	
	static boolean isExpanding(ContextWrapper context) { 
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy, so the cancel
        // flags are set here at once rather than waiting in the queue; super still queues the
        // CANCEL intent, which onHandleIntent then ignores.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// Need to handle cancellation here, as may be called when in onHandleIntent()
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
	        stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
	

	@Override
	public void onDestroy() {
		// Cancel loading unless saving is in progress
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) 
				&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		
		// Cancel expanding
		if ((playlistExpander != null) 
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no action and is ignored.
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent the default is 24 hours, i.e. 86,400,000 ms.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000L);
			
			// A null or empty name ends the request with ERROR_LOADING before any loader is
			// created.
			if ((fileName == null) || ("".equals(fileName))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(fileName, maxAge);
			
			// Loading or expansion may have been cancelled in the meantime
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			if (playlist != null) {
				if (playlist != null) {
					// Pass back the name of the file loaded and the playlist ID
					final Intent intentToSend = new Intent();
					intentToSend.setAction(ACTION_PLAYLIST_LOADED);
					intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The current playlist is replaced before the broadcast, so receivers calling
					// getCurrentPlaylist see the new one.
					setCurrentPlaylist(playlist);
					
					intentToSend.putExtra(EXTRA_FILENAME, fileName);
					intentToSend.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcaster.sendBroadcast(intentToSend);
				}
			} else {
				final Intent intentToSend = new Intent();
				intentToSend.setAction(ACTION_PLAYLIST_NOT_LOADED);
				intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
				
				// status holds the reason loadPlaylist recorded, such as NOT_FOUND, STALE or
				// ERROR_LOADING.
				intentToSend.putExtra(EXTRA_STATUS, status.name());
				intentToSend.putExtra(EXTRA_FILENAME, fileName);
				
				broadcaster.sendBroadcast(intentToSend);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Local copy of the shared playlist; it is the source that gets expanded.
			Playlist currentPlaylist = getCurrentPlaylist();
			String playlistId = null;
			
			Playlist expandedPlaylist = null;
			
			if (currentPlaylist != null) {
				playlistId = currentPlaylist.id;
				
				// getStringArray throws Resources.NotFoundException for ID 0, so all four resource
				// extras must be supplied.
				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name still passes this test; savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(saveFileName)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					expandedPlaylist = null;
					return;
				} else if (currentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the field so that a cancel can reach the builder while
						// addTracks runs.
						playlistExpander 
								= new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
						
						if (playlistExpander != null) {
							String[] filesArray = resources.getStringArray(filesResID);
							String[] titlesArray = resources.getStringArray(titlesResID);
							String[] descriptionsArray = resources.getStringArray(descriptionsResID);
							String[] trackTypesArray = resources.getStringArray(trackTypesResID);
							// These fields are carried over so the expanded playlist keeps the
							// description, image URL, author and copyright.
							playlistExpander.description = currentPlaylist.description;
							playlistExpander.imageUrl = currentPlaylist.imageUrl;
							playlistExpander.author = currentPlaylist.author;
							playlistExpander.copyright = currentPlaylist.copyright;
							
							expandedPlaylist = playlistExpander
									.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
									.build();
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}
				
				// A builder cancelled during the build discards its result and reports
				// CANCELLED_EXPANDING.
				if (playlistExpander == null || (!playlistExpander.isCancelled())) {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast and before the current
						// playlist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							final Intent intentToSend = new Intent();
							intentToSend.setAction(ACTION_PLAYLIST_EXPANDED);
							intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
							
							setCurrentPlaylist(expandedPlaylist);
							
							intentToSend.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							broadcaster.sendBroadcast(intentToSend);
						}
						
						// The save runs on this same worker thread; its SAVING then SAVED or
						// ERROR_SAVING status overwrites EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// No playlist to expand, so the error broadcast carries neither a file name nor an
				// ID.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever playlist is current; a null playlist or an empty name ends with
			// ERROR_SAVING.
			savePlaylist(
					getCurrentPlaylist(), 
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand()
		}
	}

	/**
	 * Returns a playlist only when the file loads without failure or cancel and is fresh; any
	 * other outcome returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// A new loader for each request, kept in the field so cancellation can reach it.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}

		try {
			// The time is taken before loading. Example: a timestamp 2 hours before this with
			// maxAge 24 hours gives age 7,200,000 ms, which is fresh. A file dated in the future gives a
			// negative age, which counts as stale unless maxAge <= 0.
			final long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// A failure the loader reports without throwing is an error too.
			if (playlistLoader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if ((!playlistLoader.isCancelled())
				&& (!playlistLoader.hasFailed())) {
				// Example: loader timestamp 1,000 and now 5,000 gives an age of 4,000 ms.
				final long age = now - playlistLoader.timestamp;

				// A max age of zero or less means the file never goes stale
				if ((maxAge <= 0) || ((age >= 0) && ((age) <= maxAge))) {
					// Converted only when fresh; a stale file returns null with STALE recorded.
					playlist = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to be
			// reported as NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Called both for SAVE requests and after an expansion; it sends the saved or error broadcast
	 * itself.
	 */
	private void savePlaylist(Playlist playlist, String saveFileName) {
		if ((playlist == null) 
				|| (saveFileName == null) || ("".equals(saveFileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFileName, null);
			return;
		}
		
		// Set again here because the expand path calls this directly while the status is still
		// EXPANDED.
		setStatus(PlaylistStatus.SAVING);

		// Replacing the loader field lets onDestroy see the save; that method skips cancelling
		// while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		
		try {
			playlistLoader.save(this, saveFileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(saveFileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFileName, null);
		}
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		final Intent intentToSend = new Intent();
		intentToSend.setAction(ACTION_PLAYLIST_SAVED);
		intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
		
		intentToSend.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intentToSend);
	}
	
	/**
	 * The status extra is always included; the file name and playlist ID are added only when not
	 * null.
	 */
	private void broadcastError(String fileName, String playlistID) {
		final Intent intentToSend = new Intent();
		intentToSend.setAction(ACTION_ERROR);
		intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
		
		intentToSend.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intentToSend.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistID != null) {
			intentToSend.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		
		broadcaster.sendBroadcast(intentToSend);
	}
}
