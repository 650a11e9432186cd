/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the current playlist with tracks from four string-array resources, and SAVE
 * writes the current playlist to a file. Each outcome sets a PlaylistStatus that is kept in a
 * field and also written to private shared preferences, so the static getters can report progress
 * to other components without binding to the service. Results go out as local broadcasts, and a
 * loaded or expanded playlist is kept in a static field and passed to AudioService. A CANCEL
 * intent is caught in onStartCommand, which flags and cancels the active loader or builder from
 * the calling thread; the worker checks those flags once loading or expanding returns.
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

public class Audio19634_PlaylistManager extends IntentService {
	
	/**
	 * Prefix for action and broadcast names; with its trailing dot removed it also names the
	 * shared preferences file that holds the status.
	 */
	private static final String BROADCAST_PREFIX = "com.mivorio.dev27966.app202621.Audio19634.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev27966.app202621.PlaylistManager.";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it from
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist stays reachable through getCurrentPlaylist and is the input to
	 * EXPAND and SAVE across separate intents.
	 */
	private static Playlist currentPlaylist;
	private volatile boolean cancelled;
	
	public Audio19634_PlaylistManager() {
		super("Audio19634_PlaylistManager");
	}
		
	/**
	 * Returns null unless the file loaded and is fresh. A maxAgeMillis of 0 or less skips the age
	 * check. Example: max age 86,400,000 and a file modified 25 hours ago gives an age of
	 * 90,000,000, so the result is STALE and null is returned. If the loader is cancelled, the
	 * status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) 
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)																	
		{	
			try
			{
				// Time is taken before the load, so time spent loading does not add to the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A failure the loader reports without throwing is an error too.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long ageMillis = now - loader.timestamp;
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) // A negative age is treated as stale too
					{
						setStatus(PlaylistStatus.STALE); // File has been loaded but is too old to be read
					}
					else
					{
						result = loader.toPlaylist(this);	
						setStatus(PlaylistStatus.FRESH); // File has been loaded and read
						// AudioService is told about the playlist before onHandleIntent publishes
						// it to currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} 
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();									
				setStatus(PlaylistStatus.ERROR_LOADING);
			}				
		}
		return result;
	}
	
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(BROADCAST_PREFIX + "action.LOAD", null, context, Audio19634_PlaylistManager.class);		
		intent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the freshness check, so intents built here load files of any
		// age; the one-day default in onHandleIntent applies only when this extra is absent.
		intent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	// The following functions provide means for other classes to get data out of this service
	static PlaylistStatus getStatus(ContextWrapper context)	
	{ 
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences name must match the one in saveStatus; with no STATUS key stored yet the
		// result stays UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences(BROADCAST_PREFIX.substring(0, BROADCAST_PREFIX.length()-1), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * Reads the persisted status, so it reflects the last setStatus call even from outside the
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus result = getStatus(context);
		return (result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus result = getStatus(context);
		return (result == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus result = getStatus(context);
		return (result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	@Override
	public void onCreate() 
	{
		super.onCreate();	
		// Get a broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{		
		// Cancel data manipulation, but not while saving
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				// The loader is cancelled by setting its state directly, while the builder uses
				// its cancel method.
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}		
		}
		if (builder != null && (builder.isRunning() || builder.isPending()))
		{
			builder.cancel();
		}
		super.onDestroy();		
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((BROADCAST_PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// 60 * 60 * 1000 * 24 = 86,400,000 ms, one day; it fits in an int before widening
				// to long.
				long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", (60 * 60 * 1000 * 24)); // Default to 1 day
				
				Playlist playlist = null;
				// A null or empty filename skips loading and reports ERROR_LOADING at once.
				if (filename != null && !"".equals(filename)) // Only try to load non-blank filename
				{
					 playlist = loadPlaylist(filename, maxAgeMillis);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Cancellation is checked before the result, so a cancelled run reports
				// CANCELLED_LOADING even if a playlist came back.
				if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					// Let everybody know	                            
					if (playlist != null) { 
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
						broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);	                    
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else { 
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	                    
					// The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why no playlist arrived.
					broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());	
					broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);	
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
			} else if ((BROADCAST_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) 
				{
					String oldPlaylistId = oldPlaylist.id;
					// Missing resource ids default to 0.
					int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);	
					int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);				
					String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
					// Saving needs the flag and a filename other than the empty string; a null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}				
					else if (oldPlaylist != null)
					{
						Resources res = getResources();
						if (res != null) {
							// The builder takes the old playlist's id and title, and the copied
							// descriptive fields carry the rest of its metadata; the tracks come
							// from the four resource arrays.
							builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
							if (builder != null) {
								String[] files = res.getStringArray(filesResId);						
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);						
								builder.description = oldPlaylist.description;
								builder.imageUrl = oldPlaylist.imageUrl;
								builder.author = oldPlaylist.author;
								builder.copyright = oldPlaylist.copyright;
								result = builder
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
							}
						}
					}
					
					// A builder cancelled mid-build takes precedence over any result it returned.
					if (builder != null && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);								
					}
					else if (result != null)
					{
						setStatus(PlaylistStatus.EXPANDED);	
						AudioService.onPlaylistExpanded(result);
						if (result != null) { 
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the static current one before the
							// broadcast, so receivers calling getCurrentPlaylist see the new
							// version.
							currentPlaylist = result;	
							broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", result.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if ((BROADCAST_PREFIX + "action.SAVE").equals(action)) {	 
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// Saves whatever is in the static currentPlaylist; if that is null, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ((BROADCAST_PREFIX + "action.CANCEL").equals(action)) {	
				// Handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist toSave, String filename)
	{
		boolean saved = false;
		// Null playlist, null filename and empty filename all skip the write and fall through to
		// the error branch below.
		if (toSave != null && filename != null && !"".equals(filename))	{														
			setStatus(PlaylistStatus.SAVING);			
			// The loader is wrapped around the playlist to write it, and the field is replaced so
			// onDestroy and CANCEL act on this save.
			loader = new Playlist.PlaylistLoader(toSave);								
			if (loader != null) 
			{
				try {
					loader.save(this, filename);		
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					broadcastSaved(filename);
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Covers both the skipped-input case and an IOException from save, each ending as
		// ERROR_SAVING plus an error broadcast.
		if (!saved) { // Playlist wasn't saved
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error broadcast carries the current status name, which tells receivers which
		// operation failed and how; filename and playlist id are added only when known.
		intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());	
		if (filename != null) {
			intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus value)
	{
		// The field serves checks inside this service, while the persisted copy serves the static
		// getters.
		status = value;
		// Save status to shared preferences for later retrieval
		saveStatus("STATUS", value);
	}
	
	private void saveStatus(String prefsKey, PlaylistStatus value)
	{				
		SharedPreferences prefs = getSharedPreferences(BROADCAST_PREFIX.substring(0, BROADCAST_PREFIX.length()-1), Context.MODE_PRIVATE); 
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(prefsKey, value.name());
				// commit writes synchronously, so the new status is in preferences before
				// setStatus returns and the next step runs.
				editor.commit(); 
			}
		}
	}

	static void setCurrentPlaylist(Playlist toSet) { currentPlaylist = toSet; }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {			
			String action = intent.getAction();
			// Intents reach onStartCommand on the main thread before they are queued, so CANCEL
			// can act while an earlier intent is still running on the worker thread.
			if ((BROADCAST_PREFIX + "action.CANCEL").equals(action)) {
				// Flag the running operation as cancelled
				cancelled = true;
				// Cancel data manipulation
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (builder != null)
				{
					builder.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still passed to the superclass and so reaches onHandleIntent too, which does
		// nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Lets receivers build full action names, for example getActionPrefix() + "broadcast.ERROR".
	 */
	public static String getActionPrefix() { return BROADCAST_PREFIX; }


}
