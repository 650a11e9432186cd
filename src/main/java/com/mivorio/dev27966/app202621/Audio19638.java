/*
 * Shows one playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and
 * drives playback through a bound AudioService. The playlist is either built straight from
 * resource arrays or, when those arrays describe an expandable list, loaded or expanded by
 * Audio19638_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. The player's own broadcasts reach AudioServiceReceiver and keep the
 * seek bar, times, title and play/pause buttons in step, but only while the service is playing
 * this activity's list. The `playlist` field is the shared state: it is handed to the service,
 * swapped for the service's instance when the two match, and its shuffle and repeat modes are
 * persisted in shared preferences. onStart binds the service and registers the receivers, and
 * onStop undoes both, so every service-dependent path checks `audioService` for null.
 */
package com.mivorio.dev27966.app202621;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev27966.app202621.AudioService.PlaybackState;
import com.mivorio.dev27966.app202621.CacheItem.CacheState;
import com.mivorio.dev27966.app202621.Playlist.AdvanceReason;
import com.mivorio.dev27966.app202621.Playlist.CreationMode;
import com.mivorio.dev27966.app202621.Playlist.RepeatMode;
import com.mivorio.dev27966.app202621.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio19638 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a pending ringtone, notification or alarm request.
	 */
	private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * True while the track info dialog (id 2) is up; cleared by that dialog's OK and cancel
	 * handlers, saved across recreation, and forces a playlist load with max age 0 in onCreate.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo* strings are filled by setTrackInfo, rendered by onPrepareDialog for dialog 2
	 * and saved in onSaveInstanceState, so a recreated activity can redraw the dialog without a
	 * new lookup.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is running or about to start; context menu group 6 sets it before
	 * showDialog(3), and it is cleared when the lookup finishes, fails or is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	LoadTask trackInfoTask;
	/**
	 * URL of the last live stream whose remote lookup did not return ListenerStats; isNewHtml
	 * compares against it so that stream is not queried again. Volatile makes a write seen by
	 * other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the track resource arrays describe an expandable playlist; it picks the
	 * PlaylistManager path in onCreate and gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the service and a playlist are present;
	 * autoPlayTrackIndex takes precedence over it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean configChanging;

	private static boolean firstRun = true;

	/**
	 * Static, so one checker serves every instance through isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Request type (1 ringtone, 2 notification, 3 alarm) and track kept across the permission
	 * dialog or the write-settings round trip; -1 in either means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
	 * that item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was asked for before the menu item existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;

	private PlayerType streamingMode = PlayerType.STREAM;

	/**
	 * One reused toast, so a new message replaces the previous one instead of queueing behind it.
	 */
	private Toast toast = null;
	private View trackInfoView;

	/**
	 * Starting colors for controls and mode indicators; applyToolbarColors overwrites both from
	 * the theme in onCreate and again from the toolbar swatch.
	 */
	private int selectedColor = -536870913;
	private int unselectedColor = -536870913;

	/**
	 * The list shown in the RecyclerView; it may be the very object the service plays, after
	 * onServiceConnected adopts the service's matching instance.
	 */
	private Playlist playlist;

	/**
	 * Last text given to setTrackTitle; compared with the no_track string to decide whether a
	 * stopped player should blank the title.
	 */
	private String statusText;
	private CacheControl deferredCacheWork;

	/**
	 * serviceBound is set by onServiceConnected, serviceBindRequested as soon as bindService is
	 * called; onStop unbinds if either is set, and onStart binds only when both are false.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private SeekBar seekBar;

	/**
	 * Each receiver field is non-null exactly while that receiver is registered: onStart registers
	 * when null, onStop unregisters and nulls it.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean showShareAction = true;

	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Flag the blink timer flips on each tick to alternate the current-time label.
	 */
	private boolean timeLabelVisible = false;

	/**
	 * Created with the activity, so posted runnables run on the main thread; dialog changes from
	 * lookup callbacks go through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	private boolean cacheServiceBound;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed once by
	 * whichever of onServiceConnected or refreshPlaylistAdapter first has both a playlist and the
	 * service.
	 */
	private int autoPlayTrackIndex = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Vertical scroll of the track info dialog, saved on rotation and reapplied in
	 * onPrepareDialog; 0 for freshly shown info.
	 */
	int trackInfoScrollY;

	/**
	 * -1 means unresolved; onCreate fills in the default label id, which the share fallbacks pass
	 * to AppNames.getName.
	 */
	int appLabelId = -1;
	private int toolbarColor;

	/**
	 * Builds "audio_event": "Audio" lower-cased gives "audio", then "_event" is appended.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * When the bind completes, the service gets this list if it has none, or, if its list matches
	 * ours, the activity adopts the service's instance so later changes made by the service appear
	 * in the rows; any pending autoplay then starts.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service; the result is null-checked before
			// each use below.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlayerControls();

			// A paused player on this list blinks the time label, the same cue
			// AudioServiceReceiver gives on Paused.
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getPlaybackState() == PlaybackState.Paused) {
					startBlinking();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist playerPlaylist = audioService.getPlaylist();
				// Service idle with no list: hand it ours, with offset 0 and autoplay off so
				// binding alone starts nothing.
				if (playerPlaylist == null || playerPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playlistOffset = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(playerPlaylist)) {
					playlist = playerPlaylist;
					audioService.playlistOffset = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playerPlaylist);
					}
				}

				// Explicit index wins over autoPlayPending; both are cleared so autoplay runs at
				// most once per request.
				if (autoPlayTrackIndex >= 0) {
					playPlaylistItem(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playPlaylistItem(0);
					autoPlayPending = false;
				}
			}

			updateModeIndicators();
		}

		// Only the flag is cleared; `audioService` keeps its last value, so paths that test it for
		// null still reach the old instance.
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Selects "audio_cache.dat" as the current cache file before passing
		// "Audio19638_cache.dat" to mergeAndDeleteFile.
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef
					.get();
			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Audio19638_cache.dat");
		}

		// Any deferred cache work is dropped, since it needs the service that just went away.
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			deferredCacheWork = null;
		}
	};

	/**
	 * Each tick toggles the current-time label between visible and invisible; startBlinking runs
	 * it while paused and hideTimeLabel stops it with the label left visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(timeLabelVisible ? View.VISIBLE
								: View.INVISIBLE);
				timeLabelVisible = !timeLabelVisible;
			}
		}
	});

	/**
	 * Refreshes seek bar and current time, then reposts itself after 1000 ms only while the
	 * service reports playing, so the loop ends by itself when playback pauses or stops. A
	 * position of -1 means none and shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Rotation of the default display at creation time.
	 */
	private int displayRotation = -1;

	/**
	 * Builds the share text for an item. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)", then a space and the URL if hasShareableUrl. With no title only the
	 * URL is used; a null item gives empty text. Whatever results is wrapped in the listening_to
	 * string.
	 */
	private String buildListeningText(AudioItem item) {
		String text = "";

		if (item != null) {
			String trackTitle = item.title;

			if (trackTitle != null && trackTitle.length() > 0) {
				text = trackTitle;

				String artistName = item.artist;
				String albumName = item.album;
				String year = item.year;

				boolean haveArtist = artistName != null && artistName.length() > 0;
				boolean haveAlbum = albumName != null && albumName.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if (haveArtist || haveAlbum || haveYear) {
					text += " (";

					if (haveArtist) {
						text += artistName;
						if (haveAlbum)
							text += ", " + albumName;
						if (haveYear)
							text += ", " + year;
					} else if (haveAlbum) {
						text += albumName;
						if (haveYear)
							text += ", " + year;
					} else if (haveYear)
						text += year;

					text += ")";
				}

				if (item.hasShareableUrl()) {
					if (text.length() > 0)
						text += " ";
					text += item.url;
				}
			} else {
				String url = item.url;
				if (url != null && url.length() > 0)
					text = item.url;
			}
		}

		return getString(com.mivorio.dev27966.app202621.R.string.listening_to, text);
	}

	/**
	 * Sets a track as ringtone, notification or alarm once storage permission is held. Without it,
	 * either a rationale dialog or a direct request is shown, with the request type doubling as
	 * the permission request code so onRequestPermissionsResult can map it back.
	 */
	private void startSetSound(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			boolean shouldShowRationale;
			shouldShowRationale = ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE);

			// The rationale dialog's OK asks for the permission with the saved request type;
			// cancel, back or any other button clears the pending request.
			if (shouldShowRationale) {
				String msg;
				msg = getString(com.mivorio.dev27966.app202621.R.string.file_save_permission_request);

				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat
									.requestPermissions(
											Audio19638.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;

						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(msg, onClickListener, cancelListener);
			} else {
				ActivityCompat
						.requestPermissions(
								Audio19638.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								requestType);
			}

			// Returns without clearing the pending fields, because onRequestPermissionsResult
			// reads pendingTrackIndex when the answer arrives.
			return;
		}

		// Types 1, 2 and 3 are the context menu group ids for ringtone, notification and alarm.
		switch (requestType) {
		case 1:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * One listener handles both buttons and tells them apart by the `which` argument; dismissing
	 * with back goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String msg,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Asks Audio19638_PlaylistManager to load the saved JSON playlist no older than the given age;
	 * the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void requestPlaylistLoad(long maxAgeMillisecs) {
		Intent intent = new Intent("com.mivorio.dev27966.app202621.Audio19638.PlaylistManager.action.LOAD", null, this,
				Audio19638_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.FILENAME",
				"Audio19638_playlist.json");
		intent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

		startService(intent);
	}

	/**
	 * Used when the app may not write system settings: the dialog's OK opens the system
	 * write-settings screen for this package, and onActivityResult continues the request on
	 * return.
	 */
	private void startSetWriteSettings(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		String msg = getString(com.mivorio.dev27966.app202621.R.string.write_settings_permission_request);

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							"android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev27966.app202621"));
					startActivityForResult(intent,
							REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;

				default:
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(msg, onClickListener, cancelListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ACTION_MANAGE_WRITE_SETTINGS) {
			// canWriteSettings is asked again rather than trusting resultCode, since the screen's
			// result does not itself say whether access was granted.
			if (canWriteSettings()) {
				/*
				 * User granted WRITE_SETTINGS. If the user just dealt with
				 * WRITE_SETTINGS as a result of our asking them to, complete
				 * the process, otherwise ignore the result.
				 */
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					startSetSound(pendingRequestType, pendingTrackIndex);
				}
			} else {
				// Access still missing: drop the pending request so a later unrelated result does
				// not replay it.
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Null or empty text shows nothing; otherwise the single toast is reused and updated.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringResId;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			stringResId = com.mivorio.dev27966.app202621.R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			stringResId = com.mivorio.dev27966.app202621.R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			stringResId = com.mivorio.dev27966.app202621.R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(stringResId);
	}

	/**
	 * SHUFFLE keeps the button's current icon and uses the selected color; SEQUENTIAL and any
	 * other mode reset the shuffle icon with the unselected color. The default branch sets its
	 * filter itself because menuItemAvailable is false there.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {

		ImageButton button = (ImageButton) findViewById(com.mivorio.dev27966.app202621.R.id.indicator_shuffle);

		int color;

		if (button != null) {

			boolean menuItemAvailable = true;

			switch (shuffleMode) {
			case SHUFFLE:
				color = selectedColor;
				break;

			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(
						com.mivorio.dev27966.app202621.R.drawable.ic_shuffle_black_24dp));
				color = unselectedColor;
				break;

			default:
				menuItemAvailable = false;
				button.setImageDrawable(getResources().getDrawable(
						com.mivorio.dev27966.app202621.R.drawable.ic_shuffle_black_24dp));
				color = unselectedColor;
				button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				break;

			}

			if (menuItemAvailable) {
				button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * OFF and ALL_TRACKS show the repeat icon and ONE_TRACK the repeat-one icon; OFF ends with the
	 * unselected color, ONE_TRACK and ALL_TRACKS with the selected color applied at the end.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(com.mivorio.dev27966.app202621.R.id.indicator_repeat);
		if (indicator != null) {

			boolean menuItemAvailable = true;

			int color;
			switch (repeatMode) {
			case OFF: {
				indicator.setImageDrawable(getResources().getDrawable(
						com.mivorio.dev27966.app202621.R.drawable.ic_repeat_black_24dp));
				color = unselectedColor;
				break;
			}

			case ONE_TRACK: {
				indicator.setImageDrawable(getResources().getDrawable(
						com.mivorio.dev27966.app202621.R.drawable.ic_repeat_one_black_24dp));
				color = selectedColor;
				break;
			}

			case ALL_TRACKS: {
				indicator.setImageDrawable(getResources().getDrawable(
						com.mivorio.dev27966.app202621.R.drawable.ic_repeat_black_24dp));
				color = ThemeUtils.getColor(this,
						com.mivorio.dev27966.app202621.R.attr.colorPrimary);
				indicator.setColorFilter(color);
				color = selectedColor;
				break;
			}

			default: {
				menuItemAvailable = false;
				indicator.setImageDrawable(getResources().getDrawable(
						com.mivorio.dev27966.app202621.R.drawable.ic_repeat_black_24dp));
				color = unselectedColor;
				indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				break;
			}

			}

			if (menuItemAvailable) {
				indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Applies the mode to both the local and the service's list, updates the button, persists it
	 * under "PLAYLIST_MODE" and optionally toasts. If both are the same object, the first shuffle
	 * already makes hasSameOrder true, so the list is not shuffled twice.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String msg) {
		Playlist localPlaylist = playlist;

		if (localPlaylist != null) {
			localPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				localPlaylist.shuffle();
		}

		Playlist playingPlaylist = null;
		if (audioService != null)
			playingPlaylist = audioService.getPlaylist();

		if (playingPlaylist != null) {
			playingPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// keep the player's order if it already matches the local one
				if (localPlaylist == null || playingPlaylist.hasSameOrder(localPlaylist) == false)
					playingPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode sees the new value as soon as
				// this returns.
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Same pattern as setShuffleMode for repeat: service, local list, indicator, then
	 * "REPEAT_MODE" in preferences.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Pause shows only when playing and the service is playing this list; otherwise play shows.
	 * Example: the service playing another list gives playing true but inSameList false, so play
	 * is shown.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean inSameList = playing && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(com.mivorio.dev27966.app202621.R.id.play);
		if (playButton != null) {
			if (inSameList)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(com.mivorio.dev27966.app202621.R.id.pause);
		if (pauseButton != null) {
			if (inSameList)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise checks the
	 * file under the cache directory.
	 */
	private boolean isCachedFileExisting(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheDirectory(), fileName).exists();
	}

	/**
	 * True for a non-null URL that differs from the last URL whose lookup failed; null gives
	 * false.
	 */
	private boolean isNewHtml(String html) {
		if (html != null && !html.equals(lastBadHtml)) {
			return true;
		}

		return false;
	}

	/**
	 * True only with a bound service whose playlist matches ours; guards every action that would
	 * otherwise steer another list's playback.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no runtime write-settings check, so the answer is always true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Assumes a phone when no TelephonyManager is available; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasPhoneService() {

		boolean result = true;

		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
				result = false;
		}

		return result;
	}

	private static boolean isExternalStorageMounted() {
		String externalStorageState = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(externalStorageState);
	}

	/**
	 * Checks in order: external storage mounted, playlist present, index valid, item not a live
	 * stream, and for ringtones a phone radio; each failure shows a toast and stops. The work is
	 * then handed to SetRingtoneService with the item, the playlist's audio folder and the type.
	 */
	private void setAsRingtone(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist
						.getItem(position) : null;

				if (audioItem != null) {
					/* Make sure this is not a live stream */
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										com.mivorio.dev27966.app202621.R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					/*
					 * if we don't have phone service excluded ringtone
					 * selection
					 */
					if ((!hasPhoneService()) && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								com.mivorio.dev27966.app202621.R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent serviceIntent = new Intent(this,
							SetRingtoneService.class);
					serviceIntent.putExtra("com.mivorio.dev27966.app202621.SetRingtoneService.AUDIO_ITEM",
							audioItem);
					serviceIntent.putExtra(
							"com.mivorio.dev27966.app202621.SetRingtoneService.AUDIO_FOLDER",
							playlist.audioFolder);
					serviceIntent
							.putExtra("com.mivorio.dev27966.app202621.SetRingtoneService.RINGTONE_TYPE",
									type);
					startService(serviceIntent);
				} else {
					Toast.makeText(
							this,
							com.mivorio.dev27966.app202621.R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						com.mivorio.dev27966.app202621.R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(
							com.mivorio.dev27966.app202621.R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * These setters look up their view lazily and cache it; onStop nulls titleView and seekBar so
	 * they are found again in the current layout.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(com.mivorio.dev27966.app202621.R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(com.mivorio.dev27966.app202621.R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTrackTitle(String text) {
		// statusText is stored even when the view is missing, so the text survives into
		// onSaveInstanceState.
		statusText = text;
		if (titleView == null)
			titleView = (TextView) findViewById(com.mivorio.dev27966.app202621.R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(com.mivorio.dev27966.app202621.R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}

	private void startBlinking() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Reapplies both indicators from the effective modes, which come from preferences first.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Handles PlaylistManager outcomes. Loaded or expanded lists replace `playlist`, keep the
	 * current shuffle and repeat modes, are synchronized with the service and shown; a failed load
	 * falls back to expanding from resources; expansion results and ERROR_EXPANDING end the
	 * refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev27966.app202621.Audio19638.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				/* determine whether service is playing original playlist */
				boolean wasPlaying = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));

				RepeatMode localRepeatMode = getRepeatMode();
				ShuffleMode localShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio19638_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = localRepeatMode;
					playlist.shuffleMode = localShuffleMode;

					/*
					 * Attempt to synchronize the loaded playlist with either
					 * the playlist currently playing, or the playlist currently
					 * being processed by the service.
					 */

					synchronizePlaylist(playlist);
					refreshPlaylistAdapter();

					updateModeIndicators();

					// The loaded list is written back through the manager, with the modes and
					// synchronized position applied above.
					savePlaylist();

					// Re-hands the new instance so the service plays the object the adapter shows.
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playlistOffset = 0;
					}

					updatePlayerControls();

					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getPlaybackState() == PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.mivorio.dev27966.app202621.Audio19638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist: build one from the resource arrays instead.
				requestPlaylistExpand();
			} else if ("com.mivorio.dev27966.app202621.Audio19638.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				/* determine whether service is playing original playlist */
				boolean wasPlaying = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));

				RepeatMode localRepeatMode = getRepeatMode();
				ShuffleMode localShuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio19638_PlaylistManager.getSharedPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;

					playlist.repeatMode = localRepeatMode;
					playlist.shuffleMode = localShuffleMode;

					/*
					 * Attempt to synchronize the loaded playlist with either
					 * the playlist currently playing, or the playlist currently
					 * being processed by the service.
					 */

					synchronizePlaylist(playlist);
					refreshPlaylistAdapter();

					updateModeIndicators();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playlistOffset = 0;
					}
				}

				// The PLAYLIST_EXPANDED path saves nothing here, because requestPlaylistExpand
				// asks the manager to save after expanding.
				hideRefreshAction();
			} else if ("com.mivorio.dev27966.app202621.Audio19638.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev27966.app202621.Audio19638.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent
						.getStringExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev27966.app202621.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev27966.app202621.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Keeps the controls in step with the player. The service is shared, so broadcasts are ignored
	 * unless it is playing this list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist())
				return;

			if ("com.mivorio.dev27966.app202621.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent
						.getStringExtra("com.mivorio.dev27966.app202621.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev27966.app202621.extra.PLAYER_TYPE", 0);

				switch (PlaybackState.valueOf(state)) {
				// Preparing: show the service's now-playing text, switch to the pause button, stop
				// blinking and zero the progress.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);

					hideTimeLabel();

					if (seekBar != null)
						seekBar.setProgress(0);

					setCurrentTimeText("0:00");

					break;

				case Stopped: {
					resetSeekBar();
					updatePlayPauseButtons(false);
					hideTimeLabel();
					// A stopped player blanks the title unless it already shows no_track.
					if (statusText != null
							&& !statusText
									.equals(getString(com.mivorio.dev27966.app202621.R.string.no_track))) {
						setTrackTitle("");
					}

					break;
				}

				// Playing: updatePlayerControls resets the seek bar's max and restarts the
				// progress loop for the new track.
				case Playing:
					updatePlayerControls();
					updatePlayPauseButtons(true);
					hideTimeLabel();

					break;

				// Paused: play button returns and the time label blinks until playback resumes.
				case Paused: {
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				}

				default:
					break;
				}

				// Every state change redraws the rows so they reflect the new player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev27966.app202621.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent
							.getIntExtra(
									"com.mivorio.dev27966.app202621.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.mivorio.dev27966.app202621.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.mivorio.dev27966.app202621.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track; non-empty text is blanked while the player is
				// stopped and the title is not no_track, as in the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(com.mivorio.dev27966.app202621.R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getPlaybackState() == PlaybackState.Stopped) {
							if (statusText != null
									&& !statusText
											.equals(getString(com.mivorio.dev27966.app202621.R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev27966.app202621.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev27966.app202621.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.mivorio.dev27966.app202621.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	/**
	 * Checks whether the cached files of the playlist items still exist and
	 * brings the cache states in line with the player state.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

		/**
		 * Read throughout doInBackground and onPostExecute, so it must be set before execute.
		 */
		Audio19638 owner;

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean updated = false;

			Playlist playlist = owner.playlist;
			if (playlist != null && owner.audioCacheService != null) {
				// existsInCache below is true only when verification is on and the file is found.
				boolean verifyCacheFiles = CachePrefs.verifyCachedFiles();
				boolean deferredCacheEnabled = CachePrefs.deferredDownloadsEnabled();

				// With a bound player the pass also fixes playback-related states; without one,
				// the else branch only reconciles availability.
				if (owner.audioService != null) {
					boolean playlistIsPlaying = owner.playlist
							.matches(owner.audioService.getPlaylist());
					// When this list is not playing, an empty item is compared instead of the
					// service's current one.
					AudioItem playingItem = playlistIsPlaying ? owner.audioService.getCurrentItem()
							: AudioItem.empty();

					int count = owner.playlist.size();
					for (int itemIndex = 0; itemIndex < count
							&& isCancelled() == false; ++itemIndex) {
						AudioItem audioItem = owner.playlist
								.getItem(itemIndex);
						if (audioItem != null) {
							String url = audioItem.url;
							boolean itemIsPlaying = audioItem
									.sameAs(playingItem);

							if (owner.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = owner.audioCacheService
										.getCacheItem(url);
								// An available item whose file is not confirmed is marked
								// unavailable.
								if (cacheItem.available) {
									boolean existsInCache = verifyCacheFiles
											&& owner.isCachedFileExisting(cacheItem.fileName);
									if (existsInCache == false) {
										owner.audioCacheService.setItemAvailable(
												url, false);
										updated = true;
									}
								} else {
									// Unavailable but DOWNLOADED: availability returns if the file
									// is there, otherwise the state goes back to NONE.
									if (cacheItem.state == CacheState.DOWNLOADED) {
										boolean existsInCache = verifyCacheFiles
												&& owner.isCachedFileExisting(cacheItem.fileName);
										if (existsInCache)
											owner.audioCacheService.setItemAvailable(
													url, true);
										else
											owner.audioCacheService.setItemStatus(
													url,
													CacheState.NONE);
										updated = true;
									}
								}

								CacheState status = cacheItem.state;

								// With deferred downloads on, queued items start downloading now,
								// except live streams and non-downloadable items.
								if (deferredCacheEnabled
										&& status == CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										owner.audioCacheService
												.downloadFile(audioItem.url);
								} else {
									// A PLAYING or STREAMING state left on an item the player is
									// not on is moved to STOPPED.
									if (status == CacheState.PLAYING
											|| status == CacheState.STREAMING) {
										if (playlistIsPlaying == false
												|| itemIsPlaying == false) {
											owner.audioCacheService.setItemStatus(
													url,
													CacheState.STOPPED);
											updated = true;
										}
									}
								}
							}

							// The item being played gets STREAMING, PLAYING or PAUSED from the
							// service.
							if (playlistIsPlaying && itemIsPlaying) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemStatus(
												url,
												CacheState.STREAMING);
										updated = true;
									} else {
										owner.audioCacheService.setItemStatus(
												url, CacheState.PLAYING);
										updated = true;
									}
								} else {
									if (owner.audioService.isPaused()) {
										owner.audioCacheService
												.setItemStatus(
														url,
														CacheState.PAUSED);
										updated = true;
									}
								}
							}
						}
					}
				} else {
					int count = owner.playlist.size();
					for (int itemIndex = 0; itemIndex < count
							&& isCancelled() == false; ++itemIndex) {
						AudioItem audioItem = owner.playlist
								.getItem(itemIndex);
						if (audioItem != null) {
							String url = audioItem.url;

							if (owner.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = owner.audioCacheService
										.getCacheItem(url);
								if (cacheItem.available) {
									boolean existsInCache = verifyCacheFiles
											&& owner.isCachedFileExisting(cacheItem.fileName);
									if (existsInCache == false) {
										owner.audioCacheService.setItemAvailable(
												url, false);
										updated = true;
									}
								} else {
									if (cacheItem.state == CacheState.DOWNLOADED) {
										boolean existsInCache = verifyCacheFiles
												&& owner.isCachedFileExisting(cacheItem.fileName);
										if (existsInCache)
											owner.audioCacheService.setItemAvailable(
													url, true);
										else
											owner.audioCacheService.setItemStatus(
													url,
													CacheState.NONE);
										updated = true;
									}
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}

			return updated;
		}

		protected final void onCancelled() {

		}

		/**
		 * Cancelled runs change nothing; a completed run redraws only if some state changed.
		 */
		protected final void onPostExecute(Boolean result) {
			if (isCancelled())
				return;

			if (result && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Not playing this list: controls are reset to an idle "0:00"/no_track state and disabled.
	 * Otherwise max, position and times come from the service, the progress loop starts if
	 * playing, and a seek listener is installed.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar) findViewById(com.mivorio.dev27966.app202621.R.id.seekbar);

		if (seekBar != null) {
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(com.mivorio.dev27966.app202621.R.string.no_track));
				hideTimeLabel();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			seekBar.setEnabled(true);

			if (audioService.isTrackLoaded()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when it is missing or no_track, so an error or
				// now-playing text already shown stays.
				if (titleView == null
						|| statusText == null
						|| statusText.equals(getString(com.mivorio.dev27966.app202621.R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormat.format(duration));
				} else {
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Only user drags seek, and only on this list's playback; the time text
					// follows the thumb either way.
					if (fromUser && audioService != null) {
						if (isPlayingPlaylist())
							audioService.seekTo(progress);
						setCurrentTimeText(TimeFormat.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Marks the track current, hands the list to the service and starts a play intent with
	 * TRACK_INDEX. If not yet bound, the same intent binds, and onServiceConnected refreshes the
	 * controls.
	 */
	private void playPlaylistItem(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter, so recyclerView must have one; with none nothing is
		// played.
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playlistOffset = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(
						audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev27966.app202621.extra.TRACK_INDEX",
						position);
				startService(intent);

				// Dropping the cached title view makes setTrackTitle look it up again.
				titleView = null;

				if (serviceBound == false) {
					serviceBindRequested = true;
					bindService(intent, playerConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerControls();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first call, later repoints it. Pending autoplay starts only if the
	 * player is stopped, or paused on a different list; example: paused on this list leaves it
	 * paused, yet the request is still cleared.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null)
			return;

		int adapterLayout = com.mivorio.dev27966.app202621.R.layout.audio_list_row_audio19638;

		PlaylistAdapter adapter;

		if (recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this, this, this,
					playlist, adapterLayout);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean listChanged = playlist.matches(audioService.getPlaylist()) == false;
				if (audioService.isStopped()
						|| (audioService.isPaused() && listChanged)) {
					playPlaylistItem(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean listChanged = playlist.matches(audioService.getPlaylist()) == false;
				if (audioService.isStopped()
						|| (audioService.isPaused() && listChanged)) {
					playPlaylistItem(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Adapter callback for a tapped row; negative positions are ignored.
	 */
	@Override
	public void playTrack(int position) {
		if (position < 0)
			return;

		playPlaylistItem(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Scrolls to the first fully visible row saved by saveListPosition, row 0 if none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int position = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
	}

	private void saveListPosition() {

		if (layoutManager != null) {
			// -1 means no row is completely visible; 0 is stored instead.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);

					// Player state name and current index are stored beside the scroll position.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState
								.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * onItemContextMenu adds items whose group id names the action and whose item id is the track
	 * position. Groups: 1-3 sounds, 4 share, 6 info, 16 pause, 17 stop, 18 rewind, 12 download, 13
	 * cancel download, 19 delete cache, 11 download then play, 14 and 15 play.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemSelected = menuItem.getItemId();
		if (itemSelected == -1)
			return super.onContextItemSelected(menuItem);

		switch (menuItem.getGroupId()) {
		case 1:
			// Without write-settings access the system screen comes first; startSetSound then
			// handles storage permission.
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					startSetSound(1, itemSelected);
				} else {
					startSetWriteSettings(1, itemSelected);
				}
			}
			break;

		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					startSetSound(2, itemSelected);
				} else {
					startSetWriteSettings(2, itemSelected);
				}
			}
			break;

		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					startSetSound(3, itemSelected);
				} else {
					startSetWriteSettings(3, itemSelected);
				}
			}
			break;

		case 4: {
			if (shareMenuEnabled) {
				String message;

				Intent intent = null;

				Playlist thePlaylist = playlist;
				if (thePlaylist != null) {
					AudioItem selectedItem = thePlaylist.getItem(itemSelected);
					if (selectedItem != null) {
						message = buildListeningText(selectedItem);
						// An empty share text falls back to "listening to" plus the app's name.
						if (message.length() == 0)
							message = getString(
									com.mivorio.dev27966.app202621.R.string.listening_to,
									com.mivorio.dev27966.app202621.AppNames
											.getName(this, appLabelId));

						intent = new Intent(
								android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(
								android.content.Intent.EXTRA_TEXT,
								message);
					} else {
						Toast.makeText(
								this,
								com.mivorio.dev27966.app202621.R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							com.mivorio.dev27966.app202621.R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		}

		case 6: {
			Playlist playlist = this.playlist;
			AudioItem audioItem;
			if (playlist != null && (audioItem = playlist.getItem(itemSelected)) != null) {
				// The lookup itself starts in onPrepareDialog for dialog 3, which reads this item.
				pendingTrackInfoItem = audioItem;
				showDialog(3);
			}
			break;
		}

		// Pause and stop apply only when the chosen row is the current track of the list the
		// service is playing.
		case 16: {
			if (audioService != null) {
				if (playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemSelected)) {
					audioService.playlistOffset = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			break;
		}

		case 17:
			if (audioService != null) {
				if (playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemSelected)) {
					audioService.playlistOffset = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			break;

		case 18: {
			if (audioService != null && playlist != null) {
				boolean playing = playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemSelected);

				boolean modified = false;

				// The playing track also rewinds to 0; any other track only has its stored
				// progress zeroed, which needs the cache service.
				if (playing) {
					audioService.playlistOffset = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);

					if (audioCacheService != null)
						audioCacheService.setItemProgress(
								playlist.getItemKey(itemSelected), 0);

					modified = true;
				} else {
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(
								playlist.getItemKey(itemSelected), 0);
						modified = true;
					}
				}

				if (modified) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		}

		case 12: {
			Playlist currentPlaylist = playlist;
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(itemSelected);
				if (audioItem != null
						&& audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream()) {
					Intent cacheIntent;

					// Without a bound cache service, the download goes to AudioCacheService as a
					// started DOWNLOAD intent, with autoplay off.
					if (audioCacheService == null) {
						cacheIntent = new Intent(
								"com.mivorio.dev27966.app202621.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								com.mivorio.dev27966.app202621.AudioCacheService.class);
						cacheIntent
								.putExtra(
										"com.mivorio.dev27966.app202621.extra.FROM_URI",
										audioItem.url);
						cacheIntent
								.putExtra(
										"com.mivorio.dev27966.app202621.extra.AUTOPLAY",
										false);

						startService(cacheIntent);
					} else
						audioCacheService.downloadFile(audioItem.url);
				}
			}
			break;
		}

		case 13: {
			Playlist currentPlaylist = playlist;
			if (currentPlaylist != null && audioCacheService != null) {
				AudioItem audioItem = currentPlaylist.getItem(itemSelected);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.url);
				}
			}
			break;
		}

		case 19: {
			Playlist currentPlaylist = playlist;
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(itemSelected);
				if (audioItem != null) {
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent(
								"com.mivorio.dev27966.app202621.AudioCache.action.DELETE",
								null, getApplicationContext(),
								com.mivorio.dev27966.app202621.AudioCacheService.class);
						deleteIntent.putExtra(
								"com.mivorio.dev27966.app202621.extra.FROM_URI",
								audioItem.url);

						startService(deleteIntent);
					} else
						audioCacheService.deleteCachedFile(audioItem.url);
				}
			}
			break;
		}

		case 11: {
			Playlist currentPlaylist = playlist;
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(itemSelected);
				if (audioItem != null && audioItem.isDownloadable()
						&& audioItem.type.isLiveStream() == false) {
					// Each PendingIntent below gets its own request code from IdGenerator.next();
					// extras are not part of a PendingIntent's identity, so a new code keeps an
					// older one's extras from being reused.
					int requestCode = IdGenerator.next();

					Playlist playingPlaylist = currentPlaylist;
					String trackTitle = audioItem.title;

					Intent serviceIntent = new Intent(
							"com.mivorio.dev27966.app202621.audio.action.PLAY",
							null, this, com.mivorio.dev27966.app202621.AudioService.class);
					serviceIntent
							.putExtra("com.mivorio.dev27966.app202621.extra.TRACK_INDEX",
									itemSelected);
					serviceIntent
							.putExtra("com.mivorio.dev27966.app202621.extra.PLAYER_TYPE",
									0);

					if (playingPlaylist != null)
						serviceIntent
								.putExtra(
										"com.mivorio.dev27966.app202621.extra.PLAYLIST_ID",
										playingPlaylist.id);
					serviceIntent
							.putExtra("com.mivorio.dev27966.app202621.extra.PLAYLIST_MANAGER_PREFIX",
									Audio19638_PlaylistManager
											.getPrefix());

					if (trackTitle != null && !trackTitle.isEmpty())
						serviceIntent
								.putExtra("com.mivorio.dev27966.app202621.extra.TITLE",
										trackTitle);

					// The reload intent goes with the play intent, so playback started after the
					// download can load the saved playlist.
					Intent loadIntent = Audio19638_PlaylistManager
							.createLoadIntent(this,
									"Audio19638_playlist.json");

					PendingIntent loadPendingIntent = PendingIntent
							.getService(this,
									IdGenerator.next(), loadIntent, 0);

					serviceIntent
							.putExtra("com.mivorio.dev27966.app202621.extra.PLAYLIST_LOAD_INTENT",
									loadPendingIntent);

					// afterCacheIntent wraps the PLAY intent and is handed to the cache service,
					// which fires it once the download finishes.
					PendingIntent afterCacheIntent = PendingIntent
							.getService(this, requestCode,
									serviceIntent, 0);

					if (afterCacheIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(
									audioItem.url, false, true,
									afterCacheIntent);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev27966.app202621.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									com.mivorio.dev27966.app202621.AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev27966.app202621.extra.FROM_URI",
									audioItem.url);
							intent.putExtra(
									"com.mivorio.dev27966.app202621.extra.AUTOPLAY",
									true);
							intent.putExtra(
									"com.mivorio.dev27966.app202621.extra.AUTOPLAY_INTENT",
									afterCacheIntent);

							startService(intent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(
								this,
								com.mivorio.dev27966.app202621.R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}

		case 14:
		case 15:
			playPlaylistItem(itemSelected);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;

		default:
			return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Repeat and shuffle modes are stored in this named preferences file.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev27966.app202621.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Preferences win: loadRepeatMode returns OFF when the key is absent, so the playlist or
	 * service mode is used only when no preferences object is available.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else
				repeatMode = audioService != null ? audioService.getRepeatMode()
						: RepeatMode.OFF;
		}

		return repeatMode;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else
				shuffleMode = audioService != null ? audioService.getShuffleMode()
						: ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPlayerPreferences();
		// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
		return prefs != null ? RepeatMode.valueOf(prefs.getString(
				"REPEAT_MODE", RepeatMode.OFF.name())) : null;
	}

	private ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPlayerPreferences();
		return prefs != null ? ShuffleMode.valueOf(prefs.getString(
				"PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/*
	 * Hands the given playlist to the service, carrying over the service's
	 * current track and playback state where both playlists match.
	 */
	private void synchronizePlaylist(Playlist localPlaylist) {

		// Nothing happens without a service or a list. If the service's list is a different object
		// that does not match, it returns before handing anything over.
		if (audioService == null || localPlaylist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.beginSync();
			if (servicePlaylist.sameAs(playlist) == false) {
				if (servicePlaylist.matches(localPlaylist) == false)
					return;

				// The service's index is trusted only if it points at the item actually playing;
				// otherwise the item is looked up in the local list, first as an item, then by
				// URL. Example: index 3 holds another item, the playing one is found at 5, so 5
				// becomes current.
				int serviceTrack = servicePlaylist.getCurrentIndex();
				if (serviceTrack == -1
						|| AudioItem.areSame(servicePlaylist
								.getItem(serviceTrack), audioService
								.getCurrentItem()) == false) {
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						serviceTrack = localPlaylist.indexOf(audioItem);
						if (serviceTrack == -1)
							serviceTrack = localPlaylist.indexOfUrl(audioItem.url);
					} else {
						serviceTrack = -1;
					}
				}
				if (localPlaylist.isValidIndex(serviceTrack))
					localPlaylist.setCurrentIndex(serviceTrack);
			}

			// Copied so the local list reports the same playback state as the service.
			localPlaylist.playerState = audioService.getPlaybackState();
		}

		audioService.setPlaylist(localPlaylist);
		audioService.playlistOffset = 0;
	}

	/**
	 * Needs the time label already looked up; otherwise nothing changes.
	 */
	private void hideTimeLabel() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before the menu exists only the request is recorded; onCreateOptionsMenu replays it once
	 * refreshMenuItem is set.
	 */
	private void showRefreshAction() {

		boolean delay = refreshMenuItem == null;

		if (!delay) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}

		startProgressWhenReady = delay;
	}

	private void hideRefreshAction() {

		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * The playlist travels through the manager's static shared slot, set before startService so
	 * the service finds it there.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev27966.app202621.Audio19638.PlaylistManager.action.SAVE",
				null, this, Audio19638_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.FILENAME",
				"Audio19638_playlist.json");
		Audio19638_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Seeds the shared slot with an empty list carrying the key, modes and class name, then asks
	 * the manager to expand the resource arrays and save the result; refresh progress shows until
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void requestPlaylistExpand() {

		Intent intent = new Intent("com.mivorio.dev27966.app202621.Audio19638.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio19638_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.key = "Audio19638/playlist_6";
		builder.creationMode = CreationMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio19638_PlaylistManager.setSharedPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.FILES_RES_ID",
				com.mivorio.dev27966.app202621.R.array.Audio19638_track_files);
		intent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.TITLES_RES_ID",
				com.mivorio.dev27966.app202621.R.array.Audio19638_track_titles);
		intent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.mivorio.dev27966.app202621.R.array.Audio19638_track_descriptions);
		intent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.mivorio.dev27966.app202621.R.array.Audio19638_track_types);

		intent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.FILENAME",
				"Audio19638_playlist.json");
		intent.putExtra(
				"com.mivorio.dev27966.app202621.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		showRefreshAction();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		switch (view.getId()) {
		// Play hands over this list and plays its current index, or index 0 when there is no list.
		case com.mivorio.dev27966.app202621.R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playlistOffset = 0;

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra(
						"com.mivorio.dev27966.app202621.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra(
						"com.mivorio.dev27966.app202621.extra.PLAYER_TYPE",
						0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}

			break;

		case com.mivorio.dev27966.app202621.R.id.pause: {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}

			break;
		}

		case com.mivorio.dev27966.app202621.R.id.stop: {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}

			break;
		}

		case com.mivorio.dev27966.app202621.R.id.prev:
			// When this list is playing the service moves; otherwise only the local current index
			// moves and the rows are redrawn.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this,
						com.mivorio.dev27966.app202621.R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

			break;

		case com.mivorio.dev27966.app202621.R.id.next:
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this,
						com.mivorio.dev27966.app202621.R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

			break;

		case com.mivorio.dev27966.app202621.R.id.indicator_shuffle: {
			ShuffleMode currentMode = getShuffleMode();

			// SEQUENTIAL turns shuffle on; any other mode turns it off.
			if (currentMode == ShuffleMode.SEQUENTIAL)
				setShuffleMode(ShuffleMode.SHUFFLE,
						getString(com.mivorio.dev27966.app202621.R.string.audio_shuffle_is_on));
			else
				setShuffleMode(ShuffleMode.SEQUENTIAL,
						getString(com.mivorio.dev27966.app202621.R.string.audio_shuffle_is_off));
			break;
		}

		case com.mivorio.dev27966.app202621.R.id.indicator_repeat: {
			RepeatMode currentMode = getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			switch (currentMode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK,
						getString(com.mivorio.dev27966.app202621.R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(com.mivorio.dev27966.app202621.R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF,
						getString(com.mivorio.dev27966.app202621.R.string.repeat_is_off));
				break;

			default:
				break;
			}

			break;
		}
		}
	}

	/**
	 * Sets up controls and the list, restores saved state, reads the autoplay extra, then either
	 * starts a PlaylistManager load or builds the playlist directly from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.mivorio.dev27966.app202621.R.string.Audio19638_activity_title);

		ViewStub stub = (ViewStub) findViewById(com.mivorio.dev27966.app202621.R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(com.mivorio.dev27966.app202621.R.layout.music_controls);
			// With NO_ID the inflated controls keep the id given in their own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(com.mivorio.dev27966.app202621.R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(com.mivorio.dev27966.app202621.R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton) findViewById(com.mivorio.dev27966.app202621.R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(com.mivorio.dev27966.app202621.R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(com.mivorio.dev27966.app202621.R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(com.mivorio.dev27966.app202621.R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(com.mivorio.dev27966.app202621.R.id.recycler);
		// The activity's layout is expected to contain the recycler; the later adapter paths
		// dereference it.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1)
			appLabelId = com.mivorio.dev27966.app202621.AppNames.getDefaultId(this);

		// true while track info is shown or still being fetched
		boolean restoringTrackInfo;
		// A lookup still in flight also counts as restoring track info.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				restoringTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// A restored title is shown at once, before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no autoplay.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// A load already running, for instance from a previous instance, is not repeated; its
		// broadcast will deliver the list.
		if (!Audio19638_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					com.mivorio.dev27966.app202621.R.array.Audio19638_track_types,
					com.mivorio.dev27966.app202621.R.array.Audio19638_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// The limit is 24 hours. 0 is passed instead while track info is shown or still
				// being fetched.
				requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Non-expandable lists are built synchronously from the four arrays and shown
				// immediately.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.key = "Audio19638/playlist_6";
				Playlist.Builder resourceBuilder = builder.fromResources(this,
						com.mivorio.dev27966.app202621.R.array.Audio19638_track_files,
						com.mivorio.dev27966.app202621.R.array.Audio19638_track_titles,
						com.mivorio.dev27966.app202621.R.array.Audio19638_track_descriptions,
						com.mivorio.dev27966.app202621.R.array.Audio19638_track_types);
				resourceBuilder.creationMode = CreationMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();

				refreshPlaylistAdapter();
			}
		} else {
			// On a fresh start the expandable flag is computed here, since no saved state provides
			// it.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						com.mivorio.dev27966.app202621.R.array.Audio19638_track_types,
						com.mivorio.dev27966.app202621.R.array.Audio19638_track_files);
			}

			if (Audio19638_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev27966.app202621.R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 selects the theme colors until onToolbarSwatchReady supplies real ones.
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 shows track info and keeps its view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState. Dialog 3 is the lookup progress; cancelling it aborts the task and
	 * removes the dialog so the next showDialog(3) builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 2:
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			trackInfoView = layoutInflater.inflate(
					com.mivorio.dev27966.app202621.R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(
					com.mivorio.dev27966.app202621.R.string.track_info_dialog_title).setView(
					trackInfoView).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							}).create();
			break;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog
					.setMessage(getString(com.mivorio.dev27966.app202621.R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(3);
							}
						}
					});

			dialog = progressDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Share shows as an action; refresh stays only for expandable lists, and a progress request
	 * recorded earlier is replayed once the item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.mivorio.dev27966.app202621.R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem menuItem = menu.findItem(com.mivorio.dev27966.app202621.R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(com.mivorio.dev27966.app202621.R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(com.mivorio.dev27966.app202621.R.id.share);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(com.mivorio.dev27966.app202621.R.id.refresh);

			if (startProgressWhenReady)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.mivorio.dev27966.app202621.R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev27966.app202621.R.id.contentAdLayout));
	}

	/**
	 * Cancels a running lookup so its callback does not touch the destroyed activity.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case com.mivorio.dev27966.app202621.R.id.goto_current_track: {
			Toast.makeText(this,
					com.mivorio.dev27966.app202621.R.string.no_current_track, Toast.LENGTH_LONG)
					.show();

			handled = true;
			break;
		}

		case com.mivorio.dev27966.app202621.R.id.refresh: {
			// The scroll position is saved first, since the expanded list reloads the adapter and
			// restoreListPosition reads it back.
			saveListPosition();

			requestPlaylistExpand();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		}

		// The shuffle items leave handled false, so super also receives them.
		case com.mivorio.dev27966.app202621.R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;

		case com.mivorio.dev27966.app202621.R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;

		// Repeat items apply only with a playlist; otherwise they pass to super.
		case com.mivorio.dev27966.app202621.R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case com.mivorio.dev27966.app202621.R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case com.mivorio.dev27966.app202621.R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case com.mivorio.dev27966.app202621.R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case com.mivorio.dev27966.app202621.R.id.share: {
			AudioService thisService = audioService;

			String listeningText = "";
			// With a loaded track, the share text uses the service's now-playing text plus a
			// shareable URL. Otherwise the playlist's current item is described, and empty text
			// falls back to the app name.
			if (thisService != null && thisService.isTrackLoaded()) {
				String name = thisService.getNowPlayingText();
				if (name != null && name.length() > 0
						&& !name.equals(getString(com.mivorio.dev27966.app202621.R.string.no_track))) {
					listeningText = getString(
							com.mivorio.dev27966.app202621.R.string.listening_to, name);
				}

				AudioItem currentItem = thisService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUrl()) {
					if (listeningText.length() > 0)
						listeningText += " ";
					listeningText += currentItem.url;
				}
			} else {
				Playlist playlist = this.playlist;
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						listeningText = buildListeningText(currentItem);
					}
				}
			}

			if (listeningText.length() == 0) {
				listeningText = getString(
						com.mivorio.dev27966.app202621.R.string.listening_to,
						com.mivorio.dev27966.app202621.AppNames.getName(this, appLabelId));
			}

			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);

			startActivity(intent);

			handled = true;
			break;
		}
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position is saved here so restoreListPosition can return to it.
		saveListPosition();

		configChanging = false;
	}

	/**
	 * Dialog 2 fills its sections from the trackInfo fields; dialog 3 starts the lookup for
	 * pendingTrackInfoItem, or removes itself if there is none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			if (showingTrackInfo) {
				View view = trackInfoView;

				if (view != null) {
					TextView textView;
					View heading;
					View line;

					textView = (TextView) view
							.findViewById(com.mivorio.dev27966.app202621.R.id.title_text);
					if (textView != null) {
						String title = trackInfoTitle;
						if (title == null || title.length() == 0)
							title = getString(com.mivorio.dev27966.app202621.R.string.track_has_no_title);
						textView.setText(title);
					}

					heading = view.findViewById(com.mivorio.dev27966.app202621.R.id.artist_heading);
					line = view.findViewById(com.mivorio.dev27966.app202621.R.id.artist_line);
					textView = (TextView) view
							.findViewById(com.mivorio.dev27966.app202621.R.id.artist_text);

					// Artist, album, year, shoutcast and description each show heading, divider
					// and text only when non-empty, otherwise all three are hidden.
					if (trackInfoArtist != null
							&& trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = view.findViewById(com.mivorio.dev27966.app202621.R.id.album_heading);
					line = view.findViewById(com.mivorio.dev27966.app202621.R.id.album_line);
					textView = (TextView) view
							.findViewById(com.mivorio.dev27966.app202621.R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = view.findViewById(com.mivorio.dev27966.app202621.R.id.year_heading);
					line = view.findViewById(com.mivorio.dev27966.app202621.R.id.year_line);
					textView = (TextView) view
							.findViewById(com.mivorio.dev27966.app202621.R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = view
							.findViewById(com.mivorio.dev27966.app202621.R.id.shoutcast_heading);
					line = view.findViewById(com.mivorio.dev27966.app202621.R.id.shoutcast_line);
					textView = (TextView) view
							.findViewById(com.mivorio.dev27966.app202621.R.id.shoutcast_text);

					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = view
							.findViewById(com.mivorio.dev27966.app202621.R.id.description_heading);
					line = view
							.findViewById(com.mivorio.dev27966.app202621.R.id.description_line);
					textView = (TextView) view
							.findViewById(com.mivorio.dev27966.app202621.R.id.description_text);

					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) view
									.findViewById(com.mivorio.dev27966.app202621.R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll happens after the dialog is laid out;
								// scrolling earlier would be limited by a zero content height.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView
												.scrollTo(
														0,
														trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case 3:
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				LoadTask.Listener listener;

				// Live streams query remote listener stats unless their URL failed before; failure
				// records the URL and still shows the basic info.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.url)) {
						pendingTrackInfoItem = item;

						listener = new LoadTask.Listener() {
							public void onLoadTaskCompleted(
									LoadTask.Reason reason,
									Object result) {
								if (result instanceof ListenerStats) {
									showTrackInfo(item,
											(ListenerStats) result);
								} else {
									// don't query this stream again
									lastBadHtml = item.url;
									showTrackInfo(item,
											ListenerStats.none());
								}
							}
						};

						RemoteTrackInfoTask task = new RemoteTrackInfoTask(
								listener);
						trackInfoTask = task;
						task.execute(new String[] { item.url });
					} else {
						showTrackInfo(item, ListenerStats.none());
					}
				} else {
					pendingTrackInfoItem = item;

					listener = new LoadTask.Listener() {
						public void onLoadTaskCompleted(
								LoadTask.Reason reason,
								Object result) {
							showTrackInfo(item, ListenerStats.none());
						}
					};

					// Assets are opened from the playlist's audio folder, when one is set.
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;

						try {
							String assetFileName = item.url;

							String folder = playlist != null ? playlist.audioFolder : null;
							if (folder != null && !"".equals(folder)) {
								assetFileName = folder + "/" + assetFileName;
							}

							task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFileName) });
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null)
								handler.post(new Runnable() {
									public void run() {
										removeDialog(3);
									}
								});
						}
					} else {
						LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
						trackInfoTask = task;

						task.execute(new String[] { item.url });
					}
				}
			} else {
				// No item, such as a progress dialog restored after its lookup was dropped: the
				// dialog removes itself.
				if (handler != null)
					handler.post(new Runnable() {
						public void run() {
							removeDialog(3);
						}
					});
			}
			break;
		}
	}

	/** Forgets the finished lookup. */
	void clearTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/** New track info opens scrolled to the top. */
	void applyTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/** Drops an info dialog built for earlier info, so the next one shows the new info. */
	void refreshTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * Clears the lookup state, then on the main thread swaps the progress dialog for the info
	 * dialog, with fields filled and scroll reset to the top.
	 */
	void showTrackInfo(final AudioItem item,
			final ListenerStats stats) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);

					setTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * With stats, the title gains two line breaks and the current song when one is known. Example:
	 * "Radio X" and song "Y" give "Radio X", a blank line, then "Y". Stats also fill the status,
	 * listener, peak, max and bitrate lines. Artist, album and year are always blanked.
	 */
	private void setTrackInfo(AudioItem item, ListenerStats stats) {
		String shoutcastInfo;

		if (stats != null && stats != ListenerStats.none()) {
			String lineBreak = System.getProperty("line.separator");

			trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + lineBreak
					+ lineBreak + stats.getSongTitle() : item.title;

			shoutcastInfo = getString(stats.online != 0 ? com.mivorio.dev27966.app202621.R.string.metadata_status_online
					: com.mivorio.dev27966.app202621.R.string.metadata_status_offline)
					+ lineBreak
					+ getString(
							com.mivorio.dev27966.app202621.R.string.metadata_current_listeners,
							stats.currentListeners,
							stats.uniqueListeners)
					+ lineBreak
					+ getString(
							com.mivorio.dev27966.app202621.R.string.metadata_peak_listeners,
							stats.peakListeners)
					+ lineBreak
					+ getString(
							com.mivorio.dev27966.app202621.R.string.metadata_max_listeners,
							stats.maxListeners)
					+ lineBreak
					+ getString(
							com.mivorio.dev27966.app202621.R.string.metadata_bitrate,
							stats.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}

		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Checks the submenu entries that match the effective shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem menuItem = menu
				.findItem(com.mivorio.dev27966.app202621.R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				int action = getShuffleMode() == ShuffleMode.SEQUENTIAL ? com.mivorio.dev27966.app202621.R.id.shuffle_mode_off
						: com.mivorio.dev27966.app202621.R.id.shuffle_mode_on;

				menuItem = submenu.findItem(action);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(com.mivorio.dev27966.app202621.R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				int action = com.mivorio.dev27966.app202621.R.id.repeat_mode_off;

				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case ONE_TRACK:
					action = com.mivorio.dev27966.app202621.R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					action = com.mivorio.dev27966.app202621.R.id.repeat_mode_all;
					break;

				default:
					break;
				}

				menuItem = submenu.findItem(action);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1-3 are the request types from startSetSound; the track comes from pendingTrackIndex,
	 * which startSetSound left set. The pending request is cleared after every result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return, an expanded list is expanded again and a saved one reloaded if older than a day.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio19638_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				requestPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's live scroll offset is read here, so rotation keeps the reader's place in the
	 * track info.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(com.mivorio.dev27966.app202621.R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();

				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds with the START action if no bind is active or pending, registers the three local
	 * receivers, and syncs the controls with whatever the service reports.
	 */
	@Override
	public void onStart() {
		super.onStart();

		streamingMode = PodcastPreferences.getPlayerType(this);

		if (serviceBound == false && serviceBindRequested == false) {
			serviceBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev27966.app202621.audio.action.START",
					null, this, com.mivorio.dev27966.app202621.AudioService.class);
			intent.putExtra(
					"com.mivorio.dev27966.app202621.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev27966.app202621.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev27966.app202621.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev27966.app202621.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev27966.app202621.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev27966.app202621.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev27966.app202621.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev27966.app202621.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev27966.app202621.Audio19638.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction(
					"com.mivorio.dev27966.app202621.Audio19638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

			filter.addAction(
					"com.mivorio.dev27966.app202621.Audio19638.PlaylistManager.broadcast.PLAYLIST_SAVED");

			filter.addAction(
					"com.mivorio.dev27966.app202621.Audio19638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			filter.addAction(
					"com.mivorio.dev27966.app202621.Audio19638.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						filter);
		}

		updatePlayerControls();
	}

	/**
	 * Saves the list unless the manager is still saving or expanding, cancels the cache sync,
	 * unbinds, unregisters every receiver and drops cached views, since the layout may be replaced
	 * before the next start.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio19638_PlaylistManager
					.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding happens while bound or while a bind is pending.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;

		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.mivorio.dev27966.app202621.R.string.Audio19638_activity_title);
	}

	/**
	 * -1 means the swatch supplied no color; the controls background is left as it was.
	 */
	@Override
	protected void onToolbarSwatchReady(int darkMutedColor, int titleTextColor) {
		if (darkMutedColor != -1) {
			toolbarColor = darkMutedColor;

			LinearLayout layout = (LinearLayout) findViewById(com.mivorio.dev27966.app202621.R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(titleTextColor);
	}

	/**
	 * -1 falls back to the toolbar theme's text color. The unselected color is the theme's
	 * disabled variant of the selected one, or equals it when the theme is missing.
	 */
	private void applyToolbarColors(int mutedLightColor) {
		if (mutedLightColor == -1) {
			// fall back to the toolbar theme's text color
			int themeId = ThemeUtils.getThemeResId(this,
					com.mivorio.dev27966.app202621.R.attr.toolbar_theme);
			if (themeId != 0) {
				selectedColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeId));
			}
		} else {
			selectedColor = mutedLightColor;
		}

		unselectedColor = selectedColor;

		int themeId = ThemeUtils.getThemeResId(this,
				com.mivorio.dev27966.app202621.R.attr.toolbar_theme);
		if (themeId != 0) {
			unselectedColor = ThemeUtils
					.getDisabledColor(ThemeUtils.getTheme(this, themeId), selectedColor);
		}

		ImageView imageView = (ImageView) findViewById(com.mivorio.dev27966.app202621.R.id.play);
		if (imageView != null)
			imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(com.mivorio.dev27966.app202621.R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(com.mivorio.dev27966.app202621.R.id.track_title);
		if (textView != null) {
			textView.setTextColor(selectedColor);
		}

		textView = (TextView) findViewById(com.mivorio.dev27966.app202621.R.id.time_current);
		if (textView != null) {
			textView.setTextColor(selectedColor);
		}

		imageView = (ImageView) findViewById(com.mivorio.dev27966.app202621.R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(com.mivorio.dev27966.app202621.R.id.next);
		if (imageView != null)
			imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(com.mivorio.dev27966.app202621.R.id.indicator_shuffle);
		// The mode indicators start unselected; updateModeIndicators recolors them for the current
		// modes.
		if (imageView != null)
			imageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(com.mivorio.dev27966.app202621.R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(com.mivorio.dev27966.app202621.R.id.time_total);
		if (textView != null) {
			textView.setTextColor(selectedColor);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources()
				.getStringArray(com.mivorio.dev27966.app202621.R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(com.mivorio.dev27966.app202621.R.layout.audio_main);
	}

	/**
	 * Item ids carry the row position and group ids the action, matching the switch in
	 * onContextItemSelected. The ringtone entry is added only on a device with a phone radio, and
	 * the info entry only when the item exists.
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, int position) {

		Playlist currentPlaylist = playlist;
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem audioItem = currentPlaylist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0,
						com.mivorio.dev27966.app202621.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(com.mivorio.dev27966.app202621.R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled) {
				if (hasPhoneService()) {
					menu.add(1, position, 0,
							com.mivorio.dev27966.app202621.R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationMenuEnabled) {
				menu.add(2, position, 0,
						com.mivorio.dev27966.app202621.R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, position, 0,
						com.mivorio.dev27966.app202621.R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, position, 0,
						com.mivorio.dev27966.app202621.R.string.audio_context_menu_share);
			}
		}
	}
}
