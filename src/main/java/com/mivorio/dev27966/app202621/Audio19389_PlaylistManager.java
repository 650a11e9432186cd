/*
 * Loads, expands and saves a playlist on an IntentService worker thread, recording every status
 * change both in a volatile field and in private SharedPreferences so other components can read it
 * through the static helpers. LOAD, EXPAND and SAVE intents run one at a time in onHandleIntent,
 * while CANCEL is acted on in onStartCommand on the main thread so it can flag the running loader
 * or builder at once. Results go out as local broadcasts carrying the status name, filename and
 * playlist id. Successful loads and expansions also replace the static currentPlaylist and notify
 * AudioService. setStatus must run before broadcastError because that broadcast reads the field.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio19389_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts use kKeyPrefix while extras use kExtraPrefix, so senders and
	 * receivers must use these exact strings.
	 */
	private static final String kKeyPrefix = "com.mivorio.dev27966.app202621.Audio19389.PlaylistManager.";
	private static final String kExtraPrefix = "com.mivorio.dev27966.app202621.PlaylistManager.";
	private static final String kPrefsName = "com.mivorio.dev27966.app202621.Audio19389.PlaylistManager";
	private static final String kActionLoad = kKeyPrefix + "action.LOAD";
	private static final String kActionExpand = kKeyPrefix + "action.EXPAND";
	private static final String kActionSave = kKeyPrefix + "action.SAVE";
	private static final String kActionCancel = kKeyPrefix + "action.CANCEL";
	private static final String kExtraFilename = kExtraPrefix + "extra.FILENAME";
	private static final String kExtraFilesResId = kExtraPrefix + "extra.FILES_RES_ID";
	private static final String kExtraTitlesResId = kExtraPrefix + "extra.TITLES_RES_ID";
	private static final String kExtraDescsResId = kExtraPrefix + "extra.DESCRIPTIONS_RES_ID";
	private static final String kExtraTypesResId = kExtraPrefix + "extra.TRACK_TYPES_RES_ID";
	private static final String kExtraStatus = kExtraPrefix + "extra.STATUS";
	private static final String kExtraPlaylistId = kExtraPrefix + "extra.PLAYLIST_ID";
	private static final String kExtraSaveAfterExpanding = kExtraPrefix + "extra.SAVE_AFTER_EXPANDING";
	private static final String kExtraMaxAgeMillis = kExtraPrefix + "extra.MAX_AGE_MILLISECS";
	private static final String kBroadcastError = kKeyPrefix + "broadcast.ERROR";
	private static final String kBroadcastPlaylistLoaded = kKeyPrefix + "broadcast.PLAYLIST_LOADED";
	private static final String kBroadcastPlaylistExpanded = kKeyPrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String kBroadcastPlaylistNotLoaded = kKeyPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String kBroadcastPlaylistSaved = kKeyPrefix + "broadcast.PLAYLIST_SAVED";
	private static final String kStatusPrefsKey = "STATUS";
	/**
	 * Static, so it outlives any one service instance; broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setCurrentPlaylist write it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy on the main thread touch these while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true, so once a cancel arrives, every later LOAD or EXPAND handled by the
	 * same instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio19389_PlaylistManager() {
		super("Audio19389_PlaylistManager");
	}

	public static String getKeyPrefix() {
		return kKeyPrefix;
	}

	/**
	 * Creates an intent that asks this service to load the given playlist file,
	 * without any limit on its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(kActionLoad, null, context, Audio19389_PlaylistManager.class);
		intent.putExtra(kExtraFilename, filename);
		// A max age of 0 means no limit; without this extra, onHandleIntent would default to one
		// day.
		intent.putExtra(kExtraMaxAgeMillis, 0L);
		return intent;
	}

	/**
	 * Returns null for a stale, missing, failed or cancelled load, leaving the matching status
	 * behind. The clock is read before loading, so age runs from the request. Example: max age one
	 * day and a timestamp two days old give STALE; a timestamp in the future gives a negative age,
	 * also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		try {
			// Kept in a field so onStartCommand and onDestroy can cancel it mid-load.
			loader = new Playlist.PlaylistLoader();

			if (loader != null) {
				long thisTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A failure the loader reports without throwing is an error too.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long loadedTime = loader.timestamp;
					long age = thisTime - loadedTime;

					if (maxAgeMillis > 0) {
						if (age < 0 || age > maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}

					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService only hears of a playlist after the status is FRESH. A cancelled
					// load returns null and leaves the status as it was.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the persisted value, so it works from any component and still reports the last status
	 * written after the service has stopped; it returns UNKNOWN if nothing was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(kPrefsName, MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains(kStatusPrefsKey)) {
				ret = PlaylistStatus.valueOf(prefs.getString(kStatusPrefsKey,PlaylistStatus.UNKNOWN.name()));
			}
		}

		return ret;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist basePlaylist) {
		currentPlaylist = basePlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus testStatus = getStatus(context);

		return testStatus == PlaylistStatus.LOADING || testStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus testStatus = getStatus(context);

		return testStatus == PlaylistStatus.SAVING || testStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// CANCEL is handled here because onHandleIntent would only reach it after the current
			// job ends. The intent still goes to super, so it is queued too but does nothing
			// there.
			if (kActionCancel.equals(intent.getAction())) {
				cancelled = true;

				if (loader != null) {
					// The state is written directly; loadPlaylist and onHandleIntent see it
					// through isCancelled().
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running when the service is destroyed; only loads and
		// expansions are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending()||loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * @param intent the Intent that started the service
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (kActionLoad.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(kExtraFilename);
				final long maxAgeMillis = intent.getLongExtra(kExtraMaxAgeMillis, DateUtils.DAY_IN_MILLIS);

				// A null or empty filename fails before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
					return;
				}

				Playlist loaded = loadPlaylist(filename, maxAgeMillis);

				// The expander check can also see a builder left from an earlier EXPAND in this
				// instance.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);
					return;
				}

				if (loaded != null) {
					broadcastPlaylistLoaded(filename,loaded);
				} else {
					// The status here is what loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastPlaylistNotLoaded(filename,status);
				}

			} else if (kActionExpand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Reads the static field once so a concurrent replacement cannot switch playlists
				// partway through.
				Playlist basePlaylist = currentPlaylist;
				Playlist expanded = null;
				String baseID = null;

				if (basePlaylist != null) {
					baseID = basePlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
					return;
				}

				// Each extra must carry a string-array resource id; 0 is only the fallback when an
				// extra is absent.
				int filesResId = intent.getIntExtra(kExtraFilesResId, 0);
				int titlesResId = intent.getIntExtra(kExtraTitlesResId, 0);
				int descrResId = intent.getIntExtra(kExtraDescsResId, 0);
				int typesResId = intent.getIntExtra(kExtraTypesResId, 0);

				String filename = intent.getStringExtra(kExtraFilename);
				boolean save = false;

				// A null filename passes this test, and savePlaylist then rejects it with
				// ERROR_SAVING.
				if (!"".equals(filename)) {
					save = intent.getBooleanExtra(kExtraSaveAfterExpanding,false);
				}

				if (!cancelled) {
					if (basePlaylist != null) {
						final Resources res = getResources();

						if (res != null) {
							expander = new Playlist.PlaylistBuilder(basePlaylist.id,basePlaylist.title);

							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descr = res.getStringArray(descrResId);
								String[] types = res.getStringArray(typesResId);

								expander.description = basePlaylist.description;
								expander.imageUrl = basePlaylist.imageUrl;
								expander.author = basePlaylist.author;
								expander.copyright = basePlaylist.copyright;

								expanded = expander.addTracks(files, titles, descr, types).build();
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, baseID);
					return;
				}

				// A cancel from onStartCommand can arrive while addTracks or build is running.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, baseID);
					return;
				}

				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService gets the expanded playlist, which the broadcast also
					// publishes as currentPlaylist.
					AudioService.onPlaylistExpanded(expanded);

					// This broadcast also makes the expanded playlist the new currentPlaylist.
					broadcastPlaylistExpanded(expanded);

					// With saving, the final stored status becomes SAVED or ERROR_SAVING,
					// replacing EXPANDED.
					if (save) {
						// savePlaylist broadcasts its own result
						savePlaylist(expanded, filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,baseID);
				}

			} else if (kActionSave.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null one ends in ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(kExtraFilename);

				savePlaylist(playlist,filename);
			} else if (kActionCancel.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Wrapping the playlist in a loader lets save reuse the loader's file handling;
			// storing it in the field while the status is SAVING keeps onDestroy from cancelling
			// it.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}

			setStatus(PlaylistStatus.SAVED);

			broadcastSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
	}

	/**
	 * Updates the field for this instance and the preferences for the static readers, in that
	 * order.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		putStatus(kStatusPrefsKey, newStatus);
	}

	private void broadcastError(String filename, String baseID) {
		Intent i = new Intent();

		i.setAction(kBroadcastError);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field at send time, so callers set the status first.
		i.putExtra(kExtraStatus,status.name());

		if (filename != null) {
			i.putExtra(kExtraFilename, filename);
		}

		if (baseID != null) {
			i.putExtra(kExtraPlaylistId, baseID);
		}

		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistExpanded(Playlist expanded) {
		if (expanded == null) {
			return;
		}

		Intent i = new Intent();

		i.setAction(kBroadcastPlaylistExpanded);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is replaced here, just before the broadcast, not in onHandleIntent.
		currentPlaylist = expanded;
		i.putExtra(kExtraPlaylistId,expanded.id);

		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist == null) {
			return;
		}

		Intent i = new Intent();

		i.setAction(kBroadcastPlaylistLoaded);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		i.putExtra(kExtraFilename,filename);
		i.putExtra(kExtraPlaylistId,playlist.id);

		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The parameter shadows the status field; the only caller passes that field.
	 */
	private void broadcastPlaylistNotLoaded(String filename, PlaylistStatus status) {
		Intent i = new Intent();

		i.setAction(kBroadcastPlaylistNotLoaded);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(kExtraStatus, status.name());
		i.putExtra(kExtraFilename, filename);

		broadcastManager.sendBroadcast(i);
	}

	private void broadcastSaved(String filename) {
		Intent i = new Intent();

		i.setAction(kBroadcastPlaylistSaved);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(kExtraFilename,filename);

		broadcastManager.sendBroadcast(i);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(kPrefsName, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key,status.name());
				// commit() writes synchronously, so the status is stored before the broadcast that
				// follows; its boolean result is ignored.
				editor.commit();
			}
		}
	}
}
