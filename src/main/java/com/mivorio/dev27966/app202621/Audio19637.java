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

import java.io.File;
import java.io.IOException;

public class Audio19637 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * -1 means no app name resource has been chosen yet; onCreate then takes
     * AppNames.getDefaultId, and the id is only used to build the fallback share text.
     */
    int appNameResId = -1;

    /**
     * audioService is set by audioConnection and stays non-null after a disconnect until
     * onDestroy, so most callers test it and not serviceBound. serviceBound is true only between
     * onServiceConnected and onServiceDisconnected or onStop. bindRequested records that
     * bindService has been called, so onStart does not bind twice and onStop unbinds a request
     * that has not connected yet.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * When cacheService is null the cache actions fall back to starting AudioCacheService with
     * intents, so every use here tests it first.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheControl cacheControl;

    /**
     * Shared by all instances of the class; isParentReachable asks it with the "material" key each
     * time.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The three receivers are non-null only between their registration in onStart and their
     * removal in onStop; the null checks there keep each one registered at most once.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The layout manager is also read for the first fully visible row in saveListIndex and
     * scrolled in restoreListIndex.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The activity's copy of the playlist. It is replaced when the service holds a matching
     * playlist on connect, and when the playlist manager broadcasts a loaded or expanded one; the
     * adapter is pointed at each new instance.
     */
    private Playlist playlist;
    /**
     * Cancelled and cleared in onStop so a background pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The buttons are looked up lazily and kept; updatePlayButtons shows exactly one of them at a
     * time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * seekBar and titleView are cleared in onStop so they are looked up again after the layout may
     * have changed.
     */
    private SeekBar seekBar;
    private TextView titleView;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. Comparing it
     * with the no_track string tells updateUi and the receivers whether a real title is shown; it
     * is saved and restored across recreation.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * trackInfoItem is non-null while a track info lookup is pending and is saved as a parcelable,
     * so a recreated activity knows a lookup was running. showingTrackInfo is true from the moment
     * the info dialog is shown until its OK button or a cancel.
     */
    AudioItem trackInfoItem;
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * The texts shown by the info dialog. onPrepareDialog hides each row whose text is null or
     * empty, and all of them, with the scroll offset, are saved in onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    LoadTask loadTask;
    /**
     * A live-stream url equal to this value skips the remote listener-stats request; isNewHtml
     * compares against it. It is volatile because lookups can touch it from other threads.
     */
    volatile String lastBadHtml;

    /**
     * The theme attribute through which applyColors finds the toolbar theme for its text and
     * disabled colours.
     */
    private static final int ATTR_THEME = com.mivorio.dev27966.app202621.R.attr.toolbar_theme;
    private int toolbarColor;

    /**
     * Request code for the system write-settings screen, recognised in onActivityResult.
     */
    private static final int REQUEST_WRITE_SYSTEM_SETTINGS = 50;
    /**
     * The content types double as permission request codes, so onRequestPermissionsResult can map
     * the code straight back to the sound to set.
     */
    protected static final int CONTENT_RINGTONE = 1;
    protected static final int CONTENT_NOTIFICATION = 2;
    protected static final int CONTENT_ALARM = 3;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog;
     * removeDialog on an id forces a fresh build next time.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    /**
     * In onContextItemSelected the group id picks the action and the item id carries the track
     * position. onItemContextMenu adds only the track info, ringtone, notification, alarm and
     * share groups; the cache and playback groups are still handled there when a menu item carries
     * them.
     */
    private static final int MENU_CACHE_DOWNLOAD = 11;
    private static final int MENU_CACHE_DOWNLOAD_ONLY = 12;
    private static final int MENU_CACHE_CANCEL = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_STREAM = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_STOP_SKIP = 18;
    private static final int MENU_CACHE_DELETE = 19;

    /**
     * A sound request waiting on a permission dialog or the settings screen; -1 in either field
     * means nothing is pending. Every exit path of the dialogs and result callbacks resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * True when the tracks come from the playlist manager; onStop then saves the playlist file and
     * onRestart reloads or re-expands it. It is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or the service connection plays track 0 once and clears the flag;
     * onCreate sets it to false.
     */
    private boolean playFirstPending;

    private boolean retainingInstance;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Both colours start at the same value and are replaced by applyColors, which derives the
     * inactive colour from the active one.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Gates for the context menu entries and for the share action in the options menu;
     * onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * blinkVisible is flipped on each blink tick. The handler is created with the activity on the
     * main thread, and lookup results are posted through it so dialog changes happen there.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever
     * runs first with both a playlist and a service, the connection callback or refreshList,
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * needRefreshAction keeps the refresh item in the options menu. progressWhenReady records a
     * request to show refresh progress made before the menu existed, and onCreateOptionsMenu
     * replays it.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    private MenuItem refreshItem;

    /**
     * Connects the activity's playlist to the audio service once binding completes, and plays any
     * pending autoplay track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder carries a reference to the service whose get may give null, so the steps
            // below check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed first, so it reflects whatever the service already plays before
            // the playlist is handed over.
            updateUi();
            if (audioService != null) {
                // A service paused on this playlist resumes the blinking time, as the Paused
                // broadcast would have done while the activity was away.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            // Three cases. A service with no playlist or an empty one takes the activity's
            // playlist without autoplay. A service whose playlist matches keeps it, and the
            // activity and its adapter adopt that same instance so both share one current index. A
            // service playing some other non-empty playlist is left alone, so that playback
            // continues.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        if (audioPlaylist.size() != 0) {
                            if (playlist.matches(audioPlaylist)) {
                                playlist = audioPlaylist;
                                audioService.playlistOffset = 0;
                                audioService.setAutoPlay(false);
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(audioPlaylist);
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.playlistOffset = 0;
                            audioService.setAutoPlay(false);
                        }
                    }
                    // A pending autoplay index wins over play-first. Both are consumed here so a
                    // later refreshList does not start playback a second time; for example,
                    // autoPlayTrack 3 plays track 3 and clears both flags.
                    if (autoPlayTrack >= 0) {
                        playPlaylistItem(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstPending = false;
                    } else if (playFirstPending) {
                        playPlaylistItem(0);
                        playFirstPending = false;
                    }
                }
            }
            // The resolved modes read the saved preferences first, so the icons match what the
            // user last chose even if the service reports something else.
            Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = resolveRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its reference, so calls still go to that
            // object until onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache calls in this class go straight to cacheService instead of through
     * intents to AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected before the activity-named file is handed to
            // mergeAndDeleteFile.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio19637_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // A lost connection also drops cacheControl.
            cacheBound = false;
            cacheControl = null;
        }
    };

    /**
     * Each tick flips the current time between visible and invisible, so the position blinks while
     * paused. Nothing happens until the time view has been looked up, and stopBlink ends the
     * blinking with the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Refreshes the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar gets -1 and the label shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself only while playing, so the loop ends on pause or
                    // stop; updateUi and the Playing broadcast start it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (album, artist, year)" from the parts that are present, appends the url when
     * it may be shared, and wraps the result in the listening_to string. For title "Song", no
     * album, artist "Band" and year "1999" the text is "Song (Band, 1999)". With no title, only
     * the url is used; with neither, the format string gets an empty argument.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            String titleText = audioItem.title;
            if (titleText != null && titleText.length() > 0) {
                String albumText = audioItem.album;
                String artistText = audioItem.artist;
                String yearText = audioItem.year;
                boolean haveAlbum = albumText != null && albumText.length() > 0;
                boolean haveArtist = artistText != null && artistText.length() > 0;
                boolean haveYear = yearText != null && yearText.length() > 0;
                // The brackets are added only when at least one of album, artist and year is
                // present, so a bare title stays "Song".
                if (haveAlbum || haveArtist || haveYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(titleText);
                    sb.append(" (");
                    if (haveAlbum) {
                        sb.append(albumText);
                        if (haveArtist) {
                            sb.append(", ");
                            sb.append(artistText);
                        }
                        if (haveYear) {
                            sb.append(", ");
                            sb.append(yearText);
                        }
                    } else if (haveArtist) {
                        sb.append(artistText);
                        if (haveYear) {
                            sb.append(", ");
                            sb.append(yearText);
                        }
                    } else if (haveYear) {
                        sb.append(yearText);
                    }
                    sb.append(")");
                    titleText = sb.toString();
                }
                if (!audioItem.hasShareableUrl()) {
                    title = titleText;
                } else {
                    // A shareable url follows the title after one space, for example "Song (Band)
                    // " plus the url.
                    title = (titleText.length() > 0 ? titleText + " " : titleText) + audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    title = audioItem.url;
                }
            }
        }
        // Even an empty title goes through the format string, so the result carries the
        // listening_to text around it.
        return getString(com.mivorio.dev27966.app202621.R.string.listening_to, title);
    }

    /**
     * Records the request as pending, then checks external storage write permission. When the
     * rationale must be shown, a confirm dialog asks first and only OK requests the permission;
     * otherwise the permission is requested at once. The content type is used as the request code,
     * so onRequestPermissionsResult finishes the job. With the permission already granted, the
     * sound is set now and the pending request is dropped.
     */
    private void checkSoundPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.mivorio.dev27966.app202621.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The default case falls through to the negative case, so any
                                    // button other than OK abandons the request.
                                    default:
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case Dialog.BUTTON_POSITIVE:
                                        // The request code is the stored content type, equal to
                                        // type here.
                                        ActivityCompat.requestPermissions(Audio19637.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio19637.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the content type to the RingtoneManager type; an unknown type sets nothing but
            // still clears the pending request.
            switch (type) {
                case CONTENT_RINGTONE:
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTENT_NOTIFICATION:
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTENT_ALARM:
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * on the second, PlaylistManagerReceiver starts an expansion instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadPlaylistIntent = new Intent("com.mivorio.dev27966.app202621.Audio19637.PlaylistManager.action.LOAD", null, this, Audio19637_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.FILENAME", "Audio19637_playlist.json");
        loadPlaylistIntent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * Used for live-stream stats and, with null stats, for an asset that could not be opened. Null
     * or the ListenerStats.none() instance, compared by identity, gives the plain title and no
     * status. Otherwise the stream's song title follows the item title after a blank line, and
     * status lines give online state, current and unique listeners, peak and maximum listeners,
     * and bitrate.
     */
    private void fillTrackInfo(AudioItem audioItem, ListenerStats stats) {
        String status;
        if (stats != null && stats != ListenerStats.none()) {
            // Two separators in a row leave a blank line between the item title and the stream's
            // song title.
            String separator = System.getProperty("line.separator");
            trackInfoTitle = (stats.getSongTitle().length() > 0) ? audioItem.title + separator + separator + stats.getSongTitle() : audioItem.title;
            // Each status line ends with a separator except the last, so the text has no trailing
            // blank line.
            status = getString((stats.online != 0) ? com.mivorio.dev27966.app202621.R.string.metadata_status_online : com.mivorio.dev27966.app202621.R.string.metadata_status_offline) + separator;
            status += getString(com.mivorio.dev27966.app202621.R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + separator;
            status += getString(com.mivorio.dev27966.app202621.R.string.metadata_peak_listeners, stats.peakListeners) + separator;
            status += getString(com.mivorio.dev27966.app202621.R.string.metadata_max_listeners, stats.maxListeners) + separator;
            status += getString(com.mivorio.dev27966.app202621.R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            status = "";
        }
        trackInfoShoutcast = status;
        // The tag rows are cleared so onPrepareDialog hides the artist, album and year rows of a
        // stream's info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /** A lookup's result, shown as listener stats. */
    void showTrackInfo(AudioItem audioItem, LoadResult result) {
        showTrackInfo(audioItem, result.stats());
    }

    /** Forgets the finished lookup. */
    void clearTrackInfo() {
        loadTask = null;
        trackInfoItem = null;
    }

    /** New track info opens scrolled to the top. */
    void applyTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Drops an info dialog built for earlier info, so the next one shows the new info. */
    void refreshTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Ends a lookup that produced listener stats. The lookup state is cleared at once, while the
     * dialog work is posted to the handler, so it runs on the main thread after the current
     * callback returns: the progress dialog is dropped, the fields are filled, the scroll goes to
     * the top and the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final ListenerStats stats) {
        loadTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog, not dismiss, so the progress dialog is built again for the
                    // next lookup and onPrepareDialog starts a new request.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(audioItem, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL, and any mode not listed, restores the shuffle drawable in the inactive colour;
     * SHUFFLE only recolours the icon to the active colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(com.mivorio.dev27966.app202621.R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev27966.app202621.R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, stores it under
     * "PLAYLIST_MODE" and shows the message if one is given. Switching to SHUFFLE reorders both
     * lists at once, not when the next track starts.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Skip when the service holds the playlist already shuffled above
                if ((playlist == null) || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored and read back with valueOf, so renaming a ShuffleMode
                // constant makes a stored value throw IllegalArgumentException on the next read.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a resolveShuffleMode call straight after sees
                // the new mode.
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF, and any mode not listed, shows the repeat drawable in the inactive colour; ALL_TRACKS
     * shows it in the active colour; ONE_TRACK switches to the repeat-one drawable in the active
     * colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(com.mivorio.dev27966.app202621.R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                default:
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev27966.app202621.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev27966.app202621.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColor(this, com.mivorio.dev27966.app202621.R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev27966.app202621.R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service whichever playlist it plays, then on the local playlist,
     * updates the icon, stores the name under "REPEAT_MODE" and shows the message if one is given.
     * As with shuffle, the stored name must stay a valid RepeatMode constant for valueOf.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back and outside touches, which neither button sees.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The pause button shows only while playing and the service's playlist matches this one;
     * otherwise the play button shows. With the service playing another activity's playlist,
     * isPlaying true still shows play here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean forThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev27966.app202621.R.id.play);
        }
        if (playButton != null) {
            if (forThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev27966.app202621.R.id.pause);
        }
        if (pauseButton != null) {
            if (forThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False whenever the cache service is not bound or the name is null or empty; otherwise true
     * only if the file exists in the cache directory.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * A null url gives false, so a live stream without a url shows empty stats and makes no
     * request.
     */
    private boolean isNewHtml(String htmlUrl) {
        return (htmlUrl != null) && !htmlUrl.equals(lastBadHtml);
    }

    /**
     * Records the request as pending and asks before opening the system screen where this package
     * may be allowed to change system settings. The result returns to onActivityResult with
     * REQUEST_WRITE_SYSTEM_SETTINGS, which goes on to the storage permission if writing is now
     * allowed; any other answer drops the request.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(com.mivorio.dev27966.app202621.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                // The package uri opens the settings page for this app instead of
                                // the general list.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev27966.app202621"));
                                startActivityForResult(intent, REQUEST_WRITE_SYSTEM_SETTINGS);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. If the service's
     * playlist is the activity's current instance, only the player state is copied. If it is a
     * different object that does not match the new list, the method returns and the service keeps
     * playing its own playlist. Otherwise the current index is carried over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                // sameAs compares with the activity's playlist before it is replaced; the caller
                // has already swapped it in, so this is the new instance when the caller passes
                // the field.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when the item at that index is the
                    // service's current item; otherwise the item is looked up in the new list,
                    // first as an item and then by url. For example, index 2 holding "a.mp3" while
                    // the service plays "b.mp3", found at 4 in the new list, gives index 4.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state travels with the list, so the rows can show playing
                // or paused for the current track.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistOffset = 0;
        }
    }

    /**
     * One Toast is kept and its text replaced, so rapid messages update the shown toast instead of
     * queueing new ones; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Takes the active colour from the argument, or from the toolbar theme's text colour when the
     * argument is -1, and derives the inactive colour as the theme's disabled form of it. With no
     * toolbar theme the inactive colour equals the active one. The play, pause, previous, next,
     * title and time views get the active colour; shuffle and repeat start inactive until their
     * update methods recolour them.
     */
    private void applyColors(int actColor) {
        if (actColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, ATTR_THEME);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeResId));
            }
        } else {
            activeColor = actColor;
        }
        // The fallback keeps the two colours equal when no theme resource is found below.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getThemeResId(this, ATTR_THEME);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getDisabledColor(ThemeUtils.getTheme(this, themeResId), activeColor);
        }
        ImageView playButton = (ImageView) findViewById(com.mivorio.dev27966.app202621.R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(com.mivorio.dev27966.app202621.R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(com.mivorio.dev27966.app202621.R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(com.mivorio.dev27966.app202621.R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(com.mivorio.dev27966.app202621.R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(com.mivorio.dev27966.app202621.R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(com.mivorio.dev27966.app202621.R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(com.mivorio.dev27966.app202621.R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(com.mivorio.dev27966.app202621.R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index holds an
     * item, the item is not a live stream, and, for ringtones only, that the device has a phone.
     * Each failure shows a long toast naming the problem. On success SetRingtoneService receives
     * the item, the playlist's audio folder and the RingtoneManager type, and reports back by
     * broadcast to SetRingtoneReceiver.
     */
    private void setSound(int trackIndex, int type) {
        boolean storageMounted = isStorageMounted();
        if (storageMounted) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio19637.this, getString(com.mivorio.dev27966.app202621.R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean isPhone = isCellularDevice();
                        // Notification and alarm sounds are allowed on devices without a phone;
                        // only ringtones are refused there.
                        if (isPhone || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(Audio19637.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev27966.app202621.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev27966.app202621.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.mivorio.dev27966.app202621.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio19637.this, com.mivorio.dev27966.app202621.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio19637.this, com.mivorio.dev27966.app202621.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio19637.this, com.mivorio.dev27966.app202621.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio19637.this, getString(com.mivorio.dev27966.app202621.R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.mivorio.dev27966.app202621.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays a track by adapter position. The local current index is set first, then the item is
     * read through the adapter, and nothing else happens if the adapter has no item there or the
     * service is not known yet. The service gets this playlist without autoplay and a PLAY action
     * carrying the index.
     */
    private void playPlaylistItem(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistOffset = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev27966.app202621.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing titleView makes the next setTrackTitle look the view up again.
                titleView = null;
                // When not bound, the same intent is used to bind so the connection callback
                // refreshes the UI; when bound, the UI refreshes now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updateUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.mivorio.dev27966.app202621.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException; setSound, its only caller here, passes just the three mapped
     * types.
     */
    private String getSoundName(int type) {
        int resID = -1;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resID = com.mivorio.dev27966.app202621.R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resID = com.mivorio.dev27966.app202621.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resID = com.mivorio.dev27966.app202621.R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resID);
    }

    /**
     * statusText is updated even when the title view is not found, so the saved state and the
     * no_track comparisons still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(com.mivorio.dev27966.app202621.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The pending playlist is staged through a static setter before the service starts. Its id,
     * path and modes match those used in onCreate, so matches still recognises the result.
     */
    private void startExpandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev27966.app202621.Audio19637.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio19637_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio19637/playlist_5";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.className = getClass().getName();
        // The playlist is staged through the static setter before startService, so the manager
        // finds it when it handles the intent.
        Audio19637_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev27966.app202621.R.array.Audio19637_track_files);
        expandIntent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev27966.app202621.R.array.Audio19637_track_titles);
        expandIntent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev27966.app202621.R.array.Audio19637_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev27966.app202621.R.array.Audio19637_track_types);
        expandIntent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.FILENAME", "Audio19637_playlist.json");
        // The manager is asked to save the expanded playlist too, so a later load can find the
        // file.
        expandIntent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Refresh progress stays shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
        // it.
        showRefreshItem();
    }

    /**
     * Puts the playlist into the list and consumes a pending autoplay request. The adapter is
     * created on the first call with this activity as item-click and context-menu listener, and
     * later calls only swap its playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio19637.this, this, this, playlist, com.mivorio.dev27966.app202621.R.layout.audio_list_row_audio19637));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the last scroll position saved by saveListIndex.
        restoreListIndex();
        // The pending request plays only when the service is stopped, or paused on a different
        // playlist, so a service playing or paused on this list is not interrupted. For example,
        // autoPlayTrack 3 with the service paused on this list plays nothing, yet autoPlayTrack
        // still goes back to -1.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playPlaylistItem(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!playFirstPending) {
                // Neither request is pending, so there is nothing to clear.
                return;
            } else {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playPlaylistItem(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * A named file shared by every class that opens the same name, holding the shuffle and repeat
     * modes; the list index uses the activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev27966.app202621.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved mode wins. getSavedRepeatMode returns null only when no preferences object exists,
     * so the playlist's mode, then the service's, then OFF are used only in that case; with
     * nothing saved the stored default is OFF anyway.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as the repeat mode: the saved mode, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads "REPEAT_MODE" with OFF as default; a stored name that is not a RepeatMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String key = "REPEAT_MODE";
            String defMode = Playlist.RepeatMode.OFF.name();
            String modeName = prefs.getString(key, defMode);
            return Playlist.RepeatMode.valueOf(modeName);
        }
        return null;
    }

    /**
     * Reads "PLAYLIST_MODE" with SEQUENTIAL as default; valueOf throws on a name that is not a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String key = "PLAYLIST_MODE";
            String defMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            String modeName = prefs.getString(key, defMode);
            return Playlist.ShuffleMode.valueOf(modeName);
        }
        return null;
    }

    /**
     * Scrolls to the row saved under "listIndex" in the activity's own preferences, or to row 0
     * when none is saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 from the layout manager stored as 0, and, when a
     * playlist exists, its player state name and current track index. Nothing is saved before the
     * layout manager exists.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int offset = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (offset == -1) {
                offset = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", offset);
                    if (playlist != null) {
                        String playerState = playlist.playerState.name();
                        int position = playlist.getCurrentIndex();
                        editor.putString("playerState", playerState);
                        editor.putInt("currentTrack", position);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service and the playlist are both present and the service's playlist
     * matches this one; most controls and the audio receiver use it to decide whether they may act
     * on the service.
     */
    private boolean isPlayingThisPlaylist() {
        boolean thisOne = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                thisOne = playlist.matches(audioPlaylist);
            }
        }
        return thisOne;
    }

    /**
     * Before API 23 the capability is granted with the app, so the answer is true; from API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean haveCapability = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            haveCapability = Settings.System.canWrite(this);
        }

        return haveCapability;
    }

    /**
     * Counts the device as a phone unless the telephony service reports PHONE_TYPE_NONE; without a
     * TelephonyManager it is also treated as a phone.
     */
    private boolean isCellularDevice() {
        boolean phone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int type = manager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                phone = false;
            }
        }
        return phone;
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or removed storage makes sound setting fail with a
     * toast.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu built, the refresh item's action view is expanded now; otherwise the request
     * is remembered and onCreateOptionsMenu shows it.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the item if it exists and always drops a remembered request, so a later menu build
     * does not show stale progress.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Redraws the player controls from the service. The seek bar is looked up every time because
     * onStop clears it; without it nothing is done. When the service plays this playlist, the bar
     * is enabled with the track's duration, position, times and title, and a seek listener is set.
     * Otherwise the controls reset to a disabled bar, 0:00 times, the no_track title and the play
     * button, blinking stops and the rows redraw.
     */
    private void updateUi() {
        seekBar = (SeekBar) findViewById(com.mivorio.dev27966.app202621.R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces only a missing or no_track title, so a title
                    // set by a broadcast or error is kept.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(com.mivorio.dev27966.app202621.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText = "0:00";
                    // -1 means no position yet, so the bar starts at 0 and the label shows 0:00; a
                    // duration of -1 likewise shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    String durationText = "0:00";
                    if (duration != -1) {
                        durationText = TimeFormat.format(duration);
                    }
                    setTotalTimeText(durationText);
                    // Starts the once-a-second progress loop; progressUpdater keeps reposting
                    // itself while playback lasts.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. The service is told to seek only if it still plays
                        // this playlist at drag time, but the time label follows the drag in both
                        // cases.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String positionText = TimeFormat.format(progress);
                                setCurrentTimeText(positionText);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);
                boolean playing = audioService.isPlaying();
                updatePlayButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(com.mivorio.dev27966.app202621.R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stages the current playlist through the manager's static setter, then starts the SAVE action
     * for the JSON file; the setter must run first so the service finds the playlist.
     */
    private void savePlaylistFile() {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev27966.app202621.Audio19637.PlaylistManager.action.SAVE", null, this, Audio19637_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.FILENAME", "Audio19637_playlist.json");
        Audio19637_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Acts only once the time view is known; it stops the timer and makes the time visible, so a
     * blink cannot leave it hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void playTrack(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) return;

        playPlaylistItem(position);

        getEventName();
        getActivityTitleForAnalytics();

    }

    /**
     * Builds the long-press menu for a row. Every entry uses the action as its group id and the
     * row position as its item id, which onContextItemSelected reads back. The header shows the
     * item's title, or a generic title when the position holds no item. The ringtone entry needs a
     * phone device as well as its flag.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                final String title = audioItem.title;
                menu.setHeaderTitle(title);
                menu.add(MENU_TRACK_INFO, position, 0, com.mivorio.dev27966.app202621.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.mivorio.dev27966.app202621.R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isCellularDevice()) {
                menu.add(MENU_RINGTONE, position, 0, com.mivorio.dev27966.app202621.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION, position, 0, com.mivorio.dev27966.app202621.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM, position, 0, com.mivorio.dev27966.app202621.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, position, 0, com.mivorio.dev27966.app202621.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev27966.app202621.R.string.Audio19637_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev27966.app202621.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called on return from the system write-settings screen. If writing is now allowed and a
     * request is pending, the flow continues to the storage permission; if not, the request is
     * dropped. super always receives the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    checkSoundPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and starts the PLAY action at the local
            // current index, or at 0 without a playlist, with player type 0.
            if (id == com.mivorio.dev27966.app202621.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev27966.app202621.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev27966.app202621.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();

                }
            } else if (id == com.mivorio.dev27966.app202621.R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.mivorio.dev27966.app202621.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.mivorio.dev27966.app202621.R.id.prev) {
                // Previous and next go through the service only while it plays this playlist;
                // otherwise only the local current index moves and the rows redraw, so the next
                // play starts from there.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio19637.this, com.mivorio.dev27966.app202621.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.mivorio.dev27966.app202621.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio19637.this, com.mivorio.dev27966.app202621.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.mivorio.dev27966.app202621.R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes, starting from the resolved,
                // saved mode.
                Playlist.ShuffleMode mode = resolveShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev27966.app202621.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev27966.app202621.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.mivorio.dev27966.app202621.R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                Playlist.RepeatMode mode = resolveRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev27966.app202621.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev27966.app202621.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev27966.app202621.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onItemContextMenu. A position of -1 and
        // any unknown group go to super.
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        // Only records the item and shows the progress dialog; onPrepareDialog
                        // starts the actual lookup for trackInfoItem.
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        // Writing system settings is checked first; only once it is allowed does
                        // checkSoundPermission ask for storage access. Without it, the settings
                        // screen is offered and onActivityResult resumes the flow.
                        if (canWriteSettings()) {
                            checkSoundPermission(CONTENT_RINGTONE, position);
                        } else {
                            requestWriteSettings(CONTENT_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkSoundPermission(CONTENT_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(CONTENT_NOTIFICATION, position);
                        }
                    }
                    break;
                case MENU_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkSoundPermission(CONTENT_ALARM, position);
                        } else {
                            requestWriteSettings(CONTENT_ALARM, position);
                        }
                    }
                    break;
                case MENU_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String msgText = getNowPlayingText(audioItem);
                                // getNowPlayingText wraps even an empty title in the listening_to
                                // string; the app name replaces the text only if the result is
                                // still empty.
                                if (msgText.length() == 0) {
                                    msgText = getString(com.mivorio.dev27966.app202621.R.string.listening_to, AppNames.getName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msgText);
                            } else {
                                Toast.makeText(Audio19637.this, com.mivorio.dev27966.app202621.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio19637.this, com.mivorio.dev27966.app202621.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case MENU_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !(audioItem.type.isLiveStream())) {
                            // Each pending intent gets its own request code from IdGenerator,
                            // because a pending intent with the same code and an intent of equal
                            // action and component would otherwise be reused with its earlier
                            // extras when the flags are 0.
                            int requestCode = IdGenerator.next();
                            String title = audioItem.title;
                            // The play intent names the track, the playlist id and the manager's
                            // action prefix, so the service can find this playlist when the intent
                            // fires later.
                            Intent playIntent = new Intent("com.mivorio.dev27966.app202621.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev27966.app202621.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev27966.app202621.extra.PLAYER_TYPE", 0);
                            playIntent.putExtra("com.mivorio.dev27966.app202621.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.mivorio.dev27966.app202621.extra.PLAYLIST_MANAGER_PREFIX", Audio19637_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev27966.app202621.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio19637_PlaylistManager.createLoadIntent(this, "Audio19637_playlist.json");
                            // The play intent also carries a pending intent that starts the
                            // playlist manager's load of this playlist file, under a separate
                            // request code.
                            playIntent.putExtra("com.mivorio.dev27966.app202621.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // The same autoplay pending intent goes to the bound cache service,
                            // or, when unbound, as the AUTOPLAY_INTENT extra of a DOWNLOAD intent
                            // with AUTOPLAY true.
                            if (autoplayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.url, false, true, autoplayIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev27966.app202621.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev27966.app202621.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev27966.app202621.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev27966.app202621.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(Audio19637.this, com.mivorio.dev27966.app202621.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case MENU_CACHE_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // A download without autoplay; live streams and items that are not
                        // downloadable are skipped silently.
                        if ((audioItem != null) && audioItem.isDownloadable() && !(audioItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev27966.app202621.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev27966.app202621.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev27966.app202621.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_CACHE_CANCEL:
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case MENU_PLAY:
                case MENU_PLAY_STREAM:
                    // Both play groups start the same track through playPlaylistItem.
                    playPlaylistItem(position);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                case MENU_PAUSE:
                    // Pause and stop act only when the service plays this playlist and the chosen
                    // row is its current track; other rows do nothing.
                    if ((audioService != null) && (playlist != null)) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        if (playlist.matches(audioPlaylist)) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.playlistOffset = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_STOP:
                    if ((audioService != null) && (playlist != null)) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        if (playlist.matches(audioPlaylist)) {
                            boolean atIndex = playlist.isCurrentIndex(position);
                            if (atIndex) {
                                audioService.playlistOffset = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_STOP_SKIP:
                    if ((audioService != null) && (playlist != null)) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean refresh = false;
                        // The current track of this playlist is rewound in the service, and its
                        // saved progress is set to 0 when the cache is bound. Any other row only
                        // has its saved progress reset, and only when the cache is bound. The rows
                        // redraw when either happened.
                        if (playlist.matches(audioPlaylist) && playlist.isCurrentIndex(position)) {
                            audioService.playlistOffset = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemKey(position), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemKey(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_CACHE_DELETE:
                    // Deletes the cached file through the bound service, or, when unbound, with a
                    // DELETE intent to AudioCacheService.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev27966.app202621.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev27966.app202621.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // An unknown group goes to super; the handled groups return true even when nothing
                // was done.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev27966.app202621.R.string.Audio19637_activity_title);
        // Inflates the music controls into the stub. NO_ID leaves the inflated root with the id
        // from its own layout, and a failed inflation hides the stub.
        ViewStub stub = (ViewStub) findViewById(com.mivorio.dev27966.app202621.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.mivorio.dev27966.app202621.R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View newView = stub.inflate();
            if (newView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Every control button routes to onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev27966.app202621.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev27966.app202621.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(com.mivorio.dev27966.app202621.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.mivorio.dev27966.app202621.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(com.mivorio.dev27966.app202621.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(com.mivorio.dev27966.app202621.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list view is used without a null check, so the layout must contain it; fixed size
        // lets RecyclerView skip re-measuring when rows change.
        recyclerView = (RecyclerView) findViewById(com.mivorio.dev27966.app202621.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppNames.getDefaultId(this);
        }
        boolean restoredStatus = false;
        // Restores the track info state; a non-null trackInfoItem means a lookup was pending when
        // the old instance was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoredStatus = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Only a saved non-null title is shown again, so the layout's own text stays
            // otherwise.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // autoPlayTrack is waited on until both a playlist and a service exist.
            final int trackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlayTrack = trackIndex;
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // While the manager is already loading, no new load starts; the coming broadcast delivers
        // the playlist.
        boolean isLoading = Audio19637_PlaylistManager.isLoading(this);

        if (!isLoading) {
            // Expandable playlists come from the manager and its JSON file; the others are built
            // directly from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev27966.app202621.R.array.Audio19637_track_types, com.mivorio.dev27966.app202621.R.array.Audio19637_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A restored track-info lookup or dialog passes 0 as the maximum age. Otherwise
                // 24 hours is passed.
                long maxAgeMillis = (!showingTrackInfo && !restoredStatus) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio19637/playlist_5";
                Playlist.Builder resourceBuilder = builder.fromResources(this, com.mivorio.dev27966.app202621.R.array.Audio19637_track_files,
                        com.mivorio.dev27966.app202621.R.array.Audio19637_track_titles,
                        com.mivorio.dev27966.app202621.R.array.Audio19637_track_descriptions,
                        com.mivorio.dev27966.app202621.R.array.Audio19637_track_types);
                resourceBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                resourceBuilder.shuffleMode = resolveShuffleMode();
                resourceBuilder.repeatMode = resolveRepeatMode();
                // The class name serves as the playlist id. The matches checks against the
                // service's playlist rely on every build here and in startExpandPlaylist using
                // this same value.
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                // The list is filled at once; if the service is not connected yet, refreshList
                // leaves autoplay for onServiceConnected.
                refreshList();
            }
        } else {
            // On a fresh start the flags are worked out here; after recreation the restored values
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, com.mivorio.dev27966.app202621.R.array.Audio19637_track_types, com.mivorio.dev27966.app202621.R.array.Audio19637_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already in progress shows refresh progress, which onCreateOptionsMenu
            // applies once the menu exists.
            if (Audio19637_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(com.mivorio.dev27966.app202621.R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the colours from the toolbar theme; onToolbarSwatchReady may replace them
        // later.
        applyColors(-1);
    }

    /**
     * Builds the managed dialogs once per id until removeDialog drops them. The progress dialog
     * cancels the running lookup when the user backs out. The info dialog inflates trackInfoView,
     * which onPrepareDialog fills, and its OK button or a cancel clears showingTrackInfo so it is
     * neither refilled nor saved as showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.mivorio.dev27966.app202621.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // The cancel only cleans up while a lookup task is recorded.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(com.mivorio.dev27966.app202621.R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(com.mivorio.dev27966.app202621.R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Adds the share action as an always-shown icon, or removes it. The refresh item is kept only
     * when needRefreshAction is set; a request to show progress made before the menu existed is
     * replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev27966.app202621.R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(com.mivorio.dev27966.app202621.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(com.mivorio.dev27966.app202621.R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(com.mivorio.dev27966.app202621.R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(com.mivorio.dev27966.app202621.R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.mivorio.dev27966.app202621.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(com.mivorio.dev27966.app202621.R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    /**
     * A running lookup is cancelled and forgotten, and the service reference is dropped; the
     * binding itself was undone in onStop.
     */
    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int id = item.getItemId();
        // Stop is sent whichever playlist the service plays.
        if (id == com.mivorio.dev27966.app202621.R.id.stop) {
            handled = true;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == com.mivorio.dev27966.app202621.R.id.refresh) {
            handled = true;
            // The scroll position is saved before expanding, so refreshList can restore it when
            // the expanded playlist arrives.
            saveListIndex();
            startExpandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

        } else if (id == com.mivorio.dev27966.app202621.R.id.goto_current_track) {
            handled = true;
            Toast.makeText(Audio19637.this, com.mivorio.dev27966.app202621.R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == com.mivorio.dev27966.app202621.R.id.share) {
            handled = true;
            String result = "";
            // With a loaded track the text comes from the service's now-playing text, followed by
            // its url when shareable; otherwise from the local current item; and, as a last
            // resort, from the app name.
            if ((audioService != null) && audioService.isTrackLoaded()) {
                String title = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as a title.
                if ((title != null) && (title.length() > 0) && !title.equals(getString(com.mivorio.dev27966.app202621.R.string.no_track))) {
                    result = getString(com.mivorio.dev27966.app202621.R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if ((audioItem != null) && (audioItem.hasShareableUrl())) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += audioItem.url;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                result = getNowPlayingText(playlist.getCurrentItem());
            }
            if (result.length() == 0) {
                result = getString(com.mivorio.dev27966.app202621.R.string.listening_to, AppNames.getName(this, appNameResId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, result);
            startActivity(shareIntent);
        } else if (id == com.mivorio.dev27966.app202621.R.id.shuffle_mode_on) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
        } else if (id == com.mivorio.dev27966.app202621.R.id.shuffle_mode_off) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
        } else if (id == com.mivorio.dev27966.app202621.R.id.repeat_mode_single) {
            // The repeat items count as handled only with a playlist; without one they go to
            // super.
            if (playlist != null) {
                handled = true;
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
            }
        } else if (id == com.mivorio.dev27966.app202621.R.id.repeat_mode_all) {
            if (playlist != null) {
                handled = true;
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
            }
        } else if (id == com.mivorio.dev27966.app202621.R.id.repeat_mode_off) {
            if (playlist != null) {
                handled = true;
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
            }
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause, so they survive the
        // activity being killed afterwards.
        saveListIndex();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // The lookup starts each time the progress dialog is shown. Live streams fetch
            // listener stats unless their uri equals lastBadHtml, in which case empty stats are
            // shown without a request. Assets read tags from the packaged file, and everything
            // else reads them from the stream.
            case DIALOG_GETTING_TRACK_INFO: {
                // The progress dialog with no pending item falls through to the removal at the
                // end.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.url)) {
                            trackInfoItem = audioItem;
                            LoadTask.Listener infoListener = new LoadTask.Listener() {
                                @Override
                                public void onLoadTaskCompleted(LoadTask.Reason reason, Object result) {
                                    // A result that is not ListenerStats, such as a failed
                                    // request, shows the plain title with no status.
                                    showTrackInfo(audioItem, result instanceof ListenerStats ? (ListenerStats) result : ListenerStats.none());
                                }
                            };
                            RemoteTrackInfoTask shoutcastTask = new RemoteTrackInfoTask(infoListener);
                            loadTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{audioItem.url});
                            return;
                        }
                        showTrackInfo(audioItem, ListenerStats.none());
                        return;
                    }
                    trackInfoItem = audioItem;
                    // Fills the dialog from tags read off the file or stream. Null tags are
                    // treated as no tags, and an empty tag title falls back to the item's title.
                    // The progress dialog is removed before the info dialog is shown, and the
                    // description always comes from the item.
                    InfoCallback metadataListener = new InfoCallback() {
                        @Override
                        public void onInfo(PlaylistData tags) {
                            String title = tags != null ? tags.title : null;
                            String album = tags != null ? tags.album : null;
                            String artist = tags != null ? tags.artist : null;
                            String year = tags != null ? tags.year : null;
                            loadTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : audioItem.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(metadataListener);
                        loadTask = assetTask;
                        try {
                            String fileName = audioItem.url;
                            // A playlist not yet back after a restart has no folder to add.
                            String folder = playlist != null ? playlist.audioFolder : null;
                            // Assets live under the playlist folder when one is set: folder
                            // "music" and file "a.mp3" open "music/a.mp3".
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                            // Opening the asset can fail before the task starts; the catch below
                            // then shows the plain item info instead.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            loadTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Null stats give the item title and description with no
                                        // status rows.
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        fillTrackInfo(audioItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    // Any item that is neither a live stream nor an asset has its tags read from
                    // its url.
                    LocalTrackInfoTask streamTask = new LocalTrackInfoTask(metadataListener);
                    loadTask = streamTask;
                    streamTask.execute(new String[]{audioItem.url});
                    return;
                }
                // No pending item, for example after the lookup finished before a recreation, so
                // the progress dialog is removed. The removal is posted, so it runs after this
                // preparation returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
            case DIALOG_TRACK_INFO:
                // Fills the info dialog only while showingTrackInfo is set. For artist, album,
                // year, status and description, a null or empty value hides the heading, divider
                // line and text together, and a value shows all three. An empty title shows the
                // track_has_no_title text.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView text = (TextView) trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.title_text);
                    if (text != null) {
                        CharSequence titleText = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(com.mivorio.dev27966.app202621.R.string.track_has_no_title);
                        text.setText(titleText);
                    }
                    View artistHeading = trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied only when a description is shown,
                            // and is posted so it runs after the text has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entry for the resolved shuffle and repeat modes, so the menu shows the
     * saved choice; an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(com.mivorio.dev27966.app202621.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = resolveShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        com.mivorio.dev27966.app202621.R.id.shuffle_mode_off : com.mivorio.dev27966.app202621.R.id.shuffle_mode_on;
                shuffleItem = submenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(com.mivorio.dev27966.app202621.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = resolveRepeatMode();
                int id = com.mivorio.dev27966.app202621.R.id.repeat_mode_off;
                switch (mode) {
                    default:
                    case OFF:
                        id = com.mivorio.dev27966.app202621.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = com.mivorio.dev27966.app202621.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = com.mivorio.dev27966.app202621.R.id.repeat_mode_all;
                        break;
                }
                repeatItem = submenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the content type set by checkSoundPermission. A grant sets that sound
     * for the pending track; a denial does nothing more. The pending request is cleared for every
     * code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTENT_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTENT_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTENT_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. EXPANDED restarts the expansion and returns;
        // SAVED reloads the file with a maximum age of one day; any other status leaves the
        // playlist as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio19637_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startExpandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated for a configuration change, and cleared again
        // in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state under the keys onCreate reads back. The scroll offset is read
     * from the live dialog view only while the info dialog is showing; otherwise the last stored
     * value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on every start, since the preference may have changed
        // while stopped.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START action and player type 0. bindRequested is set at once, so a second
        // onStart before the connection arrives does not bind again.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent startIntent = new Intent("com.mivorio.dev27966.app202621.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.mivorio.dev27966.app202621.extra.PLAYER_TYPE", 0);
                bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
        // The three receivers are registered with the local broadcast manager, so only broadcasts
        // from within this app reach them.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app202621.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev27966.app202621.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev27966.app202621.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev27966.app202621.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev27966.app202621.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app202621.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev27966.app202621.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app202621.Audio19637.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev27966.app202621.Audio19637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev27966.app202621.Audio19637.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev27966.app202621.Audio19637.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev27966.app202621.Audio19637.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Until the connection arrives, this shows the reset, no_track state.
        updateUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable) {
            if (!Audio19637_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService is also called for a requested but unconnected binding, since bindService
        // registered the connection either way; both flags drop so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cleared view references make the next update look the views up again.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no toolbar colour, so the controls' background stays as it is.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(com.mivorio.dev27966.app202621.R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // The text colour is passed on even when it is -1, and applyColors then takes it from the
        // theme.
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev27966.app202621.R.layout.audio_main);
    }

    /**
     * Updates the controls from the service's broadcasts. Every broadcast is ignored unless the
     * service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev27966.app202621.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.STATE");
                intent.getIntExtra("com.mivorio.dev27966.app202621.extra.PLAYER_TYPE", 0);
                // The state name is parsed with valueOf, so a missing or unknown name throws.
                AudioService.PlaybackState playback = AudioService.PlaybackState.valueOf(state);
                switch (playback) {
                    // Preparing shows the service's title and the pause button and resets the
                    // position to 0:00 before the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing: {
                        // updateUi sets the duration and restarts the progress loop for the new
                        // track.
                        updateUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    }
                    // Paused shows the play button and starts the blinking time.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.mivorio.dev27966.app202621.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // A real title is cleared on stop; the no_track text is kept as it is.
                        if ((statusText != null) && !statusText.equals(getString(com.mivorio.dev27966.app202621.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The rows redraw after every state change, so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev27966.app202621.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev27966.app202621.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String positionText = TimeFormat.format(position);
                    setCurrentTimeText(positionText);
                }
                return;
            }
            if ("com.mivorio.dev27966.app202621.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a new text becomes
                // blank unless no_track is shown, so for example "Song" shown and "Song2" arriving
                // while stopped gives "".
                if ((text == null) || (text.length() == 0)) {
                    text = getString(com.mivorio.dev27966.app202621.R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(com.mivorio.dev27966.app202621.R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
                return;
            }
            if ("com.mivorio.dev27966.app202621.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.mivorio.dev27966.app202621.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.ERROR_MESSAGE");
                // Errors replace the title with their message; a missing message changes nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the manager's playlist
     * with the saved modes, sync it to the service, redraw the list and icons, and hand it over
     * again when a restart is due; LOADED also saves the file, refreshes the UI and resumes
     * blinking when paused. NOT_LOADED starts an expansion, and an ERROR_EXPANDING status hides
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev27966.app202621.Audio19637.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistRestart is decided before the playlist is replaced. It is true when the
                // service exists and either holds no playlist or holds one matching the old local
                // playlist; no service, or a different playlist, gives false.
                boolean playlistRestart = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
                    playlistRestart = false;
                }
                // The modes are resolved before the swap, so the new playlist gets the saved modes
                // and not those stored in the file.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Audio19637_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());
                    savePlaylistFile();
                    if (playlistRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                    updateUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev27966.app202621.Audio19637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startExpandPlaylist();
            } else if ("com.mivorio.dev27966.app202621.Audio19637.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistRestart = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
                    playlistRestart = false;
                }
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Audio19637_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());
                    if (playlistRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.mivorio.dev27966.app202621.Audio19637.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev27966.app202621.Audio19637.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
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

    // Brings the cache state of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The task reads and writes the activity's playlist and services through this reference
         * from its worker thread.
         */
        Audio19637 activity;

        /**
         * Brings each playlist item's cache entry in line with the files on storage and, when the
         * audio service is known, with its playback. Loops stop early once the task is cancelled,
         * and the result tells whether any entry was changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = DeviceStatus.isStorageAvailable();
                boolean networkAvailable = DeviceStatus.isNetworkAvailable();
                if (activity.audioService != null) {
                    boolean thisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in as the
                    // current item, and the thisPlaylist checks below keep any item from being
                    // treated as current.
                    AudioItem currentItem = thisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isCurrent = audioItem.sameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // An entry marked available whose file is missing, or whose
                                // storage is unavailable, is marked unavailable. A downloaded
                                // entry not marked available becomes available if its file exists,
                                // and otherwise falls back to NONE.
                                if (cacheItem.available) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemAvailable(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only with a network and only
                                // for downloadable items that are not live streams. An entry still
                                // shown as PLAYING or STREAMING but not the service's current item
                                // of this playlist becomes STOPPED; when the service plays another
                                // playlist, every such entry is stopped.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!thisPlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged in any other
                            // state.
                            if (thisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only availability is reconciled: available entries with
                    // their file present, and entries neither available nor downloaded, are
                    // skipped, and every other entry counts as a change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemAvailable(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows redraw only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
