/*
 * Runs a playlist screen: tracks are listed in a RecyclerView, playback goes through a bound
 * AudioService, downloads go through AudioCacheService, and any row can be made the ringtone,
 * notification or alarm sound. The playlist is either built straight from resource arrays or, when
 * expandable, loaded or expanded by Audio19636_PlaylistManager. The manager's results come back as
 * local broadcasts to PlaylistManagerReceiver. onStart binds the player service and registers
 * three local broadcast receivers, and onStop undoes both after saving an expandable playlist.
 * Track info is fetched by background tasks behind a progress dialog, and that state is kept
 * across recreation through the saved instance bundle. Shuffle and repeat modes are stored in
 * shared preferences and pushed to both the local playlist and the service's playlist.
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

/**
 * Acts as the adapter's listener, so a row tap reaches playTrack and a long-press reaches
 * onItemContextMenu. As View.OnClickListener it handles the transport and mode buttons wired up in
 * onCreate. Most fields below are shared between lifecycle callbacks, service connection callbacks
 * and broadcast receivers, all on the main thread, except that CacheSyncTask reads some of them
 * from a worker thread.
 */
public class Audio19636 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //- START: Menu group IDs
    private static final int GROUP_RINGTONE = 1;
    /**
     * Each context menu item carries one of these values as its group ID and the playlist row
     * position as its item ID. onContextItemSelected switches on the group and reads the row back
     * from getItemId, so group values must stay distinct from each other.
     */
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 are handled in onContextItemSelected. onItemContextMenu in this class
     * adds only groups 1 to 4 and 6.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_NOW = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_PROGRESS = 18;
    private static final int GROUP_DELETE = 19;
    //- END: Menu group IDs

    //- START: Permission request codes
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * The REQUEST_SET_* codes serve two purposes. They are the request code for the
     * WRITE_EXTERNAL_STORAGE runtime request, and they also tell requestStorageThenSetAudio and
     * onRequestPermissionsResult which RingtoneManager type to apply.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * The result comes back in onActivityResult, which then continues to the storage permission
     * step.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    //- END: Permission request codes

    private boolean startProgressWhenReady;                      // keeps track of pending refresh
    /**
     * True while the playlist can be refreshed by expansion. onCreateOptionsMenu keeps the refresh
     * item only when this is set. The value is saved and restored across recreation so the menu
     * looks the same afterwards.
     */
    private boolean needRefreshAction;
    /**
     * Computed by Playlist.isExpandable from the track type and file arrays. It decides whether
     * onStop saves the playlist through the manager and whether onRestart reloads or re-expands
     * it.
     */
    private boolean playlistExpandable;
    /**
     * When set and both the playlist and the service are present, the first row is played, either
     * in onServiceConnected or in refreshAdapter. Both places clear it afterwards so the request
     * runs at most once.
     */
    private boolean autoPlayPending;

    /**
     * The item whose info is being fetched. Preparing TRACK_INFO_QUERY_DIALOG reads it to start
     * the lookup. It is stored as a parcelable in the saved bundle so a recreated activity can
     * start the query again.
     */
    AudioItem pendingTrackInfoItem;

    private Playlist playlist;
    private MenuItem refreshMenuItem;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private AudioCacheService cacheService;

    private boolean cacheBound;
    private boolean blinkVisible = false;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    private AudioService audioService;                   // service that the activity is connected to
    private CacheControl serviceRef;

    private boolean serviceBound;                        // keep track of whether the service is bound
    private boolean serviceBinding;                      // keep track of when the service is trying to bind

    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * These flags decide which entries onItemContextMenu adds, and onContextItemSelected checks
     * them again before acting. shareActionEnabled separately decides whether the toolbar share
     * action stays in the options menu.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    /**
     * Static, so one checker is shared by every instance. isParentReachable calls it with this
     * activity and the string "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean sharedFlag = true;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Texts shown in the track info dialog. The lookup callbacks fill them, onSaveInstanceState
     * writes them out and onCreate reads them back, so onPrepareDialog can refill the dialog after
     * rotation. trackInfoScrollY is the description's scroll offset, reapplied when the dialog is
     * prepared.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The running lookup. It is kept so that cancelling the progress dialog or destroying the
     * activity can cancel it. Each normal completion path sets it back to null.
     */
    LoadTask trackInfoTask;
    /**
     * True while the info dialog is meant to be visible. The OK button and cancel clear it, and it
     * is saved so the dialog can come back after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Saved under the key "LastBad7Html" and checked by isNewHtml before a stream URL is queried.
     */
    volatile String lastBadHtml;  // to avoid looking up/processing a bad html url repeatedly

    /**
     * Connection to the player service. It is bound in onStart and in playPlaylistItem, and
     * unbound in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef yields an AudioService. Any
            // other binder type makes these casts throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // audioService is assigned before this call because refreshPlaybackUi reads it to
            // decide whether the controls are enabled.
            refreshPlaybackUi();
            // If the service is already paused on this playlist, the time label starts blinking,
            // just as AudioServiceReceiver does when it gets a Paused broadcast.
            if (audioService != null && isServicePlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist is adopted only when it matches the local one, so
                // the position and state of a session already in progress carry over. An empty or
                // missing service playlist is replaced by the local one, and autoplay is switched
                // off so nothing starts by itself.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    //- take over the playlist the service is already playing
                    if (playlist.matches(servicePlaylist)) {
                        // From here on, the local reference and the service share one instance.
                        // Later shuffle, repeat and index changes made through playlist therefore
                        // act directly on what the service plays.
                        playlist = servicePlaylist;
                        audioService.playlistOffset = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    audioService.setAutoPlay(false);
                }
                // An AutoPlayTrack extra from the launching intent wins over autoPlayPending. Both
                // are cleared once used so a later reconnection does not start playback again. For
                // example, AutoPlayTrack 3 plays row 3, and autoPlayTrack is then set back to -1.
                if (autoPlayTrack >= 0) {
                    playPlaylistItem(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playPlaylistItem(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are repainted here because getShuffleMode and getRepeatMode fall back
            // to the playlist and service values now available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here. The audioService field keeps its last reference
            // until onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it stores the service, names audio_cache.dat as
     * the current file and asks the service to merge in and delete Audio19636_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio19636_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceRef = null;
        }
    };

    /**
     * Builds the lowercase event name "audio_event" from fixed strings.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Adapter callback for a row tap. A negative position is ignored, and any other position goes
     * to playPlaylistItem, which also hands this playlist to the service.
     */
    @Override
    public final void playTrack(int position) {
        //- START: Return if invalid index
        if (position < 0) return;
        //- END: Return if invalid index

        playPlaylistItem(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row and stores the row position as every entry's item ID,
     * so onContextItemSelected can find the track again. With no playlist or an invalid position,
     * the menu is left empty.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        //- START: Return if invalid index
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        //- END: Return if invalid index

        //- START: Add context menu items
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            // The track info entry is offered only when the row has an item. A row without one
            // gets the generic header and only the sound and share entries.
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs a device that reports a phone type, the same rule setAsSound
        // applies before starting SetRingtoneService.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
        //- END: Add context menu items
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio19636_activity_title);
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
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 means not yet chosen. onCreate fills it from AppNames.getDefaultId, and both share paths
     * use it to name the app in the fallback text.
     */
    int appLabelId = -1;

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
     * Called on return from the write-settings screen. If writing is now allowed, the action
     * stored by requestWriteSettingsPermission moves on to the storage permission step. Otherwise
     * the pending pair is cleared so a later result cannot act on it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // -1 is the "nothing pending" marker throughout the permission chain, so both
                    // fields must hold real values before the chain resumes.
                    if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                        requestStorageThenSetAudio(pendingPermissionRequest, pendingPermissionType);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music-control buttons. Transport actions are sent with startService to the bound
     * service's own class, using the action strings the service provides. While audioService is
     * still null, play, pause and stop do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The playlist is handed to the service before the intent is sent, so the
                    // TRACK_INDEX extra refers to a row of this list. With no playlist the index
                    // is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev27966.app202621.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev27966.app202621.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return;
            case R.id.prev:
                // Previous and next go through the service only when it holds this playlist.
                // Otherwise they just move the local current index and repaint the rows, without
                // starting playback.
                if (isServicePlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            case R.id.next:
                if (isServicePlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            case R.id.indicator_shuffle:
                // Any mode other than SEQUENTIAL counts as on, so a tap switches between
                // sequential and shuffled. The change is saved and announced with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            case R.id.indicator_repeat:
                // A tap on repeat cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, then
                // ALL_TRACKS back to OFF. Each step is pushed to the service, saved in preferences
                // and announced with a toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Handles context menu entries by group. Every known group consumes the event by returning
     * true, even when its preconditions fail and nothing happens. Only an unknown group, or an
     * item ID of -1, reaches the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        //- START: Return unless position is valid
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        //- END: Return unless position is valid

        AudioItem showItem;
        Intent startIntent = null;
        Intent audioIntent;
        switch (item.getGroupId()) {
            case GROUP_TRACK_INFO:
                // Stores the item and opens the progress dialog. The lookup itself starts in
                // onPrepareDialog for TRACK_INFO_QUERY_DIALOG, which is what lets it restart after
                // recreation.
                if ((playlist != null) && ((showItem = playlist.getItem(position)) != null)) {
                    pendingTrackInfoItem = showItem;
                    showDialog(TRACK_INFO_QUERY_DIALOG);
                }
                return true;
            case GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // The ringtone, notification and alarm entries follow the same chain. On API
                    // 23 and up, writing system settings is checked first. If it is not allowed,
                    // the user is sent to the settings screen and the chain resumes in
                    // onActivityResult. Storage permission comes next, and setAsSound runs last
                    // with the row position as its index.
                    if (canWriteSettings()) {
                        requestStorageThenSetAudio(REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                    }
                }
                return true;
            case GROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSetAudio(REQUEST_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                }
                return true;
            case GROUP_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSetAudio(REQUEST_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                    }
                }
                return true;
            case GROUP_SHARE:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String msg = buildNowPlayingText(selectedItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppNames.getName(this, appLabelId));
                            }
                            // Shares plain text through ACTION_SEND, and startActivity is reached
                            // only when an intent was built. A missing playlist or item ends in a
                            // toast instead.
                            startIntent = new Intent(Intent.ACTION_SEND);
                            startIntent.setType("text/plain");
                            startIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (startIntent != null) {
                        startActivity(startIntent);
                    }
                }
                return true;
            case GROUP_DOWNLOAD_AND_PLAY:
                // Only downloadable, non-live items are queued. A PLAY PendingIntent for this row
                // is built first and handed to the download as its autoplay intent.
                if ((playlist != null) && ((showItem = playlist.getItem(position)) != null) &&
                        showItem.isDownloadable() && !showItem.type.isLiveStream()) {
                    //- START: Set up item to play after download
                    int playItemId = IdGenerator.next();
                    Playlist pl = playlist;
                    String title = showItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev27966.app202621.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev27966.app202621.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.mivorio.dev27966.app202621.extra.PLAYER_TYPE", 0);
                    if (pl != null) {
                        playIntent.putExtra("com.mivorio.dev27966.app202621.extra.PLAYLIST_ID", pl.id);
                    }
                    playIntent.putExtra("com.mivorio.dev27966.app202621.extra.PLAYLIST_MANAGER_PREFIX", Audio19636_PlaylistManager.getActionPrefix());
                    if ((title != null) && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev27966.app202621.extra.TITLE", title);
                    }
                    // The play intent also carries a PendingIntent that asks the playlist manager
                    // to load Audio19636_playlist.json, together with the playlist ID and the
                    // manager's action prefix.
                    Intent loadPlaylistIntent = Audio19636_PlaylistManager.createLoadIntent(this, "Audio19636_playlist.json");
                    playIntent.putExtra("com.mivorio.dev27966.app202621.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(this, playItemId, playIntent, 0);
                    //- END: Set up item to play after download
                    if (playPendingIntent != null) {
                        //- START: Download item
                        if (cacheService != null) {
                            cacheService.enqueueDownload(showItem.url, false,
                                    true, playPendingIntent);
                        } else {
                            audioIntent = new Intent("com.mivorio.dev27966.app202621.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            audioIntent.putExtra("com.mivorio.dev27966.app202621.extra.FROM_URI", showItem.url);
                            audioIntent.putExtra("com.mivorio.dev27966.app202621.extra.AUTOPLAY", true);
                            audioIntent.putExtra("com.mivorio.dev27966.app202621.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(audioIntent);
                        }
                        //- END: Download item
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            case GROUP_DOWNLOAD:
                if ((playlist != null) && ((showItem = playlist.getItem(position)) != null) &&
                        showItem.isDownloadable() && !showItem.type.isLiveStream()) {
                    // With the cache service unbound, the request is sent as a DOWNLOAD intent
                    // with autoplay off. With it bound, the file is downloaded through the
                    // service.
                    if (cacheService == null) {
                        audioIntent = new Intent("com.mivorio.dev27966.app202621.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        audioIntent.putExtra("com.mivorio.dev27966.app202621.extra.FROM_URI", showItem.url);
                        audioIntent.putExtra("com.mivorio.dev27966.app202621.extra.AUTOPLAY", false);
                        startService(audioIntent);
                    } else {
                        cacheService.downloadFile(showItem.url);
                    }
                }
                return true;
            case GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service. There is no intent fallback for this
                // entry, so nothing happens while the service is unbound.
                if ((playlist != null) && (cacheService != null) && ((showItem = playlist.getItem(position)) != null)) {
                    cacheService.cancelDownload(showItem.url);
                }
                return true;
            case GROUP_PLAY:
            case GROUP_PLAY_NOW:
                playPlaylistItem(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case GROUP_PAUSE:
                // Pause and stop act only on the row the service is currently playing from this
                // playlist. A long-press on any other row does nothing.
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playlistOffset = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case GROUP_STOP:
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playlistOffset = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case GROUP_RESET_PROGRESS:
                if ((audioService != null) && (playlist != null)) {
                    //- START: Clear progress
                    boolean refresh = false;
                    // For the current track the player is also rewound to 0. For any other row
                    // only the stored progress under playlist.getItemKey(position) is zeroed, and that
                    // needs the cache service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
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
                    //- END: Clear progress
                }
                return true;
            case GROUP_DELETE:
                // As with downloads, a DELETE intent to AudioCacheService stands in when the cache
                // service is not bound.
                if ((playlist != null) && ((showItem = playlist.getItem(position)) != null)) {
                    if (cacheService == null) {
                        audioIntent = new Intent("com.mivorio.dev27966.app202621.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        audioIntent.putExtra("com.mivorio.dev27966.app202621.extra.FROM_URI", showItem.url);
                        startService(audioIntent);
                    } else {
                        cacheService.deleteCachedFile(showItem.url);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the controls, the list and the playlist. The controls come from a ViewStub that is
     * inflated before the buttons are looked up, because findViewById cannot find them until the
     * stub is inflated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio19636_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep its own ID, so later lookups of
            // R.id.music_controls find the inflated layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility. The other buttons only need this activity as their click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        //- START: Set up RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so the frequent
        // notifyDataSetChanged calls in this class do not trigger a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        //- END: Set up RecyclerView
        if (appLabelId == -1) {
            appLabelId = AppNames.getDefaultId(this);
        }

        boolean restoringTrackInfo;
        // A recreated activity gets back the track info dialog state, the refresh progress flags
        // and the status line. restoringTrackInfo becomes true when the dialog was showing or a
        // lookup was pending, and that changes the age passed to loadPlaylist below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");  // can be null
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status line is written straight to the title view, so the text
            // reappears before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a row to start once the service connects or the adapter is
            // refreshed. -1 means no row.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the playlist manager is already loading or expanding, no new request is sent. The
        // running request's broadcast delivers the playlist to PlaylistManagerReceiver.
        if (!Audio19636_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio19636_track_types, R.array.Audio19636_track_files);
            //- START: Expand playlist if any of the URIs are empty
            if (playlistExpandable) {
                // Loads the saved playlist with a maximum age of one day. 0 is passed instead while
                // track info is showing or being restored.
                needRefreshAction = true;
                //- START: Check if we need to load the existing playlist
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
                //- END: Check if we need to load the existing playlist
            } else {
                //- START: Create playlist
                Playlist.Builder builder = new Playlist.Builder(this);
                // expandPlaylist builds with the same key, modes and class name, so both ways of
                // creating the playlist configure it alike.
                builder.key = "Audio19636/playlist_3";
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio19636_track_files,
                        R.array.Audio19636_track_titles, R.array.Audio19636_track_descriptions,
                        R.array.Audio19636_track_types);
                resourceBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                //- END: Create playlist
                refreshAdapter();

            }
        } else {
            // Only a fresh start works out expandability again. After recreation, the restored
            // values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio19636_track_types, R.array.Audio19636_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The refresh progress is shown again if an expansion is still running. If the menu
            // does not exist yet, showRefreshAction defers it through startProgressWhenReady.
            if (Audio19636_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);  //- control media volume instead of ringer volume

        // The banner is loaded into contentAdLayout here and loaded again by onDelayedAdLoad.
        LinearLayout con = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, con);

        //- START: determine display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // If no default display is returned, displayRotation stays at -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }
        //- END: determine display rotation

        applyThemeColors(NOT_READY);
    }

    /**
     * Builds the two managed dialogs. TRACK_INFO_DIALOG inflates a new view and keeps it in
     * trackInfoView, so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
     * offset. Closing it with OK or cancel clears showingTrackInfo so it is not restored later.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            // The indeterminate progress dialog only shows that a lookup is running. The lookup
            // starts in onPrepareDialog. Cancelling cancels the task and removes the dialog, so
            // the next showDialog creates and prepares a new one.
            case TRACK_INFO_QUERY_DIALOG: {
                ProgressDialog dlg;
                dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // If no task is set, cancelling leaves pendingTrackInfoItem and the
                        // managed dialog as they are.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_QUERY_DIALOG);
                        }
                    }
                });
                return dlg;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only while the refresh action is wanted. If showRefreshAction
        // was called before the menu existed, startProgressWhenReady remembers that and the action
        // view is expanded now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the banner again into the same container once the superclass's delayed ad load has
     * run.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout con = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, con);
    }

    /**
     * Cancels a track info lookup still in progress, then drops the pending item and the service
     * reference before the superclass tears down.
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
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                String msg = "";
                // The share text starts from what the service is playing: its now-playing text in
                // the listening_to format, unless that text is the no_track placeholder. The
                // current item's URL is added after a space when it is shareable. With no loaded
                // track, the local current item goes through buildNowPlayingText, and an empty
                // result falls back to a line naming the app.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppNames.getName(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);

                handled = true;
                break;
            case R.id.refresh:
                //- START: Save the list scroll position so we can restore it when the playlist is reloaded
                saveListPosition();
                //- END: Save the list scroll position so we can restore it when the playlist is reloaded
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            // This entry shows the no_current_track toast whether or not a track is current.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            // The repeat entries count as handled only when a playlist exists. Without one they go
            // to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            default:
                handled = false;
                break;
        }
        // A handled item stops here, and anything else reaches the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position, current track and player state on every pause, and clears the
     * flag set in onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        //- START: Save the list scroll position so we can restore it when the playlist is reloaded
        super.onPause();
        saveListPosition();
        //- END: Save the list scroll position so we can restore it when the playlist is reloaded
        retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For TRACK_INFO_DIALOG it fills the view from
     * the trackInfo fields. For TRACK_INFO_QUERY_DIALOG it starts the background lookup that later
     * fills those fields and shows TRACK_INFO_DIALOG.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A missing or empty title shows the track_has_no_title string, so the
                        // title line is never blank.
                        tv.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ?
                                getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    // Each optional section (artist, album, year, trackInfoShoutcast and
                    // description) shows its heading, divider and text together only when the text
                    // is non-empty. Otherwise all three are hidden together.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            //- START: Restore scroll state
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after layout. Scrolling before the
                            // ScrollView has measured its content would have no effect. This
                            // restore happens only when there is a description.
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            //- END: Restore scroll state
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case TRACK_INFO_QUERY_DIALOG:
                // There are three kinds of lookup. Live streams query the stream URL for listener
                // stats, asset items read tags through an AssetFileDescriptor, and other items
                // read tags by URL with LocalTrackInfoTask. Each outcome clears the task and
                // pending item and swaps the dialogs through handler.
                final AudioItem showItem = pendingTrackInfoItem;
                if (showItem != null) {
                    if (showItem.type.isLiveStream()) {
                        // A stream URL whose last query failed, recorded in lastBadHtml, is not
                        // queried again. The dialog opens at once with the plain title and no
                        // stats.
                        if (isNewHtml(showItem.url)) {
                            pendingTrackInfoItem = showItem;
                            LoadTask.Listener listener = new LoadTask.Listener() {
                                @Override
                                public void onLoadTaskCompleted(LoadTask.Reason reason, Object result) {
                                    // Any result that is not a ListenerStats counts as a failure.
                                    // The URL is then recorded in lastBadHtml and the dialog opens
                                    // without stats.
                                    if (result instanceof ListenerStats)
                                        onStatsReceived((ListenerStats) result);
                                    else
                                        onStatsFailed();
                                }

                                public void onStatsReceived(ListenerStats stats) {
                                    showTrackInfo(showItem, stats);
                                }

                                public void onStatsFailed() {
                                    lastBadHtml = showItem.url;
                                    showTrackInfo(showItem, ListenerStats.none());
                                }
                            };
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{showItem.url});
                        } else {
                            showTrackInfo(showItem, ListenerStats.none());
                        }
                        return;
                    }
                    pendingTrackInfoItem = showItem;
                    InfoCallback callback = new InfoCallback() {
                        @Override
                        public void onInfo(PlaylistData tags) {
                            // Null tags count as a failure, which shows the item's own title and
                            // description with no tag fields.
                            if (tags == null)
                                onTrackInfoFailed();
                            else
                                onTrackInfoReceived(tags.title, tags.album, tags.artist, tags.year);
                        }

                        public void onTrackInfoReceived(final String title, final String album,
                                                        final String artist, final String year) {
                            // The task fields are cleared at once, but the dialog swap is posted
                            // to handler. The handler was created with the activity, so the dialog
                            // calls run on the main thread.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_QUERY_DIALOG);
                                        trackInfoTitle = title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = showItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }

                        public void onTrackInfoFailed() {
                            showTrackInfo(showItem, ListenerStats.none());
                        }
                    };
                    if (showItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String uri = showItem.url;
                            String folder = playlist != null ? playlist.audioFolder : null;
                            // Asset paths get the playlist's audioFolder as a prefix when one is
                            // set. For example, folder "audio" and URL "a.mp3" open "audio/a.mp3",
                            // while a null or empty folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup is dropped and the info
                            // dialog still appears with the bare title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(showItem, ListenerStats.none());
                                    }
                                });
                            }
                        }
                        return;
                    }
                    LocalTrackInfoTask uriTask = new LocalTrackInfoTask(callback);
                    trackInfoTask = uriTask;
                    uriTask.execute(new String[]{showItem.url});
                } else {
                    // With no pending item there is nothing to fetch. The removal is posted so it
                    // runs after the framework has finished preparing and showing this dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_QUERY_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu sub = null;

        //- START: RepeatMode handling
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id;
                // Any mode other than SEQUENTIAL checks the "on" entry. Repeat below defaults to
                // the "off" entry for any mode not listed.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        //- END: RepeatMode handling

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes the storage permission step. The request code selects the sound type, and
     * pendingPermissionType holds the playlist row stored by requestStorageThenSetAudio. The
     * pending pair is cleared after every result, including results passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's last status. EXPANDED runs the expansion again, and SAVED reloads the file with a
     * maximum age of one day. Any other status leaves the current list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio19636_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the live dialog
     * view only while it is showing. Otherwise no offset is written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type preference and binds the player service once. serviceBinding prevents
     * a second bind while one is pending. It then registers the receivers that onStop unregisters
     * and repaints the controls from whatever service state is known.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        //- START: Start and bind to the service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed. audioService is only set later, in
            // playerConnection.onServiceConnected.
            Intent intent = new Intent("com.mivorio.dev27966.app202621.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev27966.app202621.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        //- END: Start and bind to the service

        //- START: Register to receive news from audio service
        if (audioReceiver == null) {
            // Service broadcasts go through LocalBroadcastManager, so only broadcasts sent within
            // this process with these actions reach AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app202621.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev27966.app202621.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev27966.app202621.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev27966.app202621.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev27966.app202621.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        //- END: Register to receive news from audio service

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
            // These are the playlist manager's result actions for this screen.
            // PlaylistManagerReceiver handles loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app202621.Audio19636.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev27966.app202621.Audio19636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev27966.app202621.Audio19636.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev27966.app202621.Audio19636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev27966.app202621.Audio19636.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds from the service and unregisters all three receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio19636_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        //- START: Cancel cache sync
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        //- END: Cancel cache sync

        //- START: Unbind from the service
        if (serviceBound || serviceBinding) {
            // A bind still pending is unbound too, since bindService has already been called for
            // it. Both flags are cleared so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        //- END: Unbind from the service

        //- START: Unregister to receive news from audio service
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        //- END: Unregister to receive news from audio service

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again when next needed: by setTrackTitle for the title and by
        // refreshPlaybackUi for the seek bar.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Colours the control bar with the toolbar colour once it is known, then reapplies the icon
     * tints from secondaryColor. Passing NOT_READY makes applyThemeColors read the colour from the
     * toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
        if (color != NOT_READY) {
            this.toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private int displayRotation = -1;

    private int autoPlayTrack = -1;

    /**
     * True for any non-null URL other than the last one whose stats query failed.
     */
    private boolean isNewHtml(String newHtml) {
        return (newHtml != null && !newHtml.equals(lastBadHtml));
    }

    /**
     * Formats an item as its title, then an optional list of artist, album and year in
     * parentheses, then the URL when it is shareable, all wrapped in listening_to. For example,
     * title T, artist A and year Y with no album give "T (A, Y)"; a title alone gives "T".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            // With no title, the URI stands in regardless of hasShareableUrl, or "" when the URI
            // is empty too.
            if (text == null || text.length() <= 0) {
                text = item.url;
                if (text != null && text.length() > 0) {
                    text = item.url;
                } else {
                    text = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                }
                if (item.hasShareableUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * pendingPermissionRequest holds one of the REQUEST_SET_* codes, and pendingPermissionType
     * holds the playlist row position from the context menu. -1 in either one means nothing is
     * pending. Every branch of the chain that gives up resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    /**
     * Second step of the permission chain. If storage permission is already granted, setAsSound
     * runs at once. Otherwise the permission is requested, with a rationale dialog first when the
     * system says one is due. The answer arrives in onRequestPermissionsResult under the same
     * request code.
     */
    private void requestStorageThenSetAudio(final int requestCode, final int type) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = type;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio19636.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);  //- callback is onRequestPermissionsResult()
                                        break;
                                    default:
                                        // Declining the rationale leaves nothing pending, so a
                                        // later unrelated permission result cannot set a sound.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                //- START: flag denied
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                //- END: flag denied
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);   // callback is onRequestPermissionsResult()
            }
        } else {
            // type is the row position passed on to setAsSound, and the request code picks the
            // RingtoneManager sound type.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Audio19636_playlist.json, passing maxAge as
     * MAX_AGE_MILLISECS. PlaylistManagerReceiver handles the PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev27966.app202621.Audio19636.PlaylistManager.action.LOAD", null, this, Audio19636_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.FILENAME", "Audio19636_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * First step of the chain on API 23 and up. It stores the pending action, then asks the user
     * to open the system write-settings screen. Any answer other than OK, or cancelling the
     * dialog, clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int type) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = type;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // instead of the full list.
                                intent.setData(Uri.parse("package:com.mivorio.dev27966.app202621"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS); // see onActivityResult()
                                break;
                            default:
                                //- START: flag denied
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                //- END: flag denied
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        //- START: flag denied
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        //- END: flag denied
                    }
                });
    }

    /**
     * The last text given to setTrackTitle. It is kept even while the title view is missing and is
     * saved across recreation. Several checks compare it with the no_track string.
     */
    private String statusText;

    private Toast toast = null;

    /**
     * One Toast is reused, so quick mode changes replace the shown message instead of queueing
     * several. Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if ((msg != null) && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Both colours are overwritten by applyThemeColors, which onCreate calls before the controls
     * are used.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;

    /**
     * Works out the primary tint, either as passed or as the toolbar theme's text colour when
     * NOT_READY is passed, plus a disabled variant as the secondary tint. It then tints the
     * transport icons and time labels. Shuffle and repeat start in the secondary tint, and their
     * update methods switch to the primary tint when active.
     */
    private void applyThemeColors(int colorPrimary) {
        if (colorPrimary == NOT_READY) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                colorPrimary = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, resId));
                this.primaryColor = colorPrimary;
            }
        } else {
            this.primaryColor = colorPrimary;
        }
        secondaryColor = this.primaryColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getDisabledColor(ThemeUtils.getTheme(this, resId), this.primaryColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Last step of the chain. It checks external storage, the row, whether the item is a live
     * stream and, for ringtones, phone support, and each failing case ends in a toast. Otherwise
     * SetRingtoneService gets the item, the playlist's audio folder and the RingtoneManager type.
     */
    private void setAsSound(final int index, int soundType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev27966.app202621.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev27966.app202621.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev27966.app202621.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * IDs of the managed dialogs passed to showDialog, onCreateDialog and onPrepareDialog.
     * NOT_READY marks a colour that is not known yet.
     */
    private static final int TRACK_INFO_QUERY_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int NOT_READY = -1;

    /** A lookup's result, shown as listener stats. */
    void showTrackInfo(AudioItem item, LoadResult result) {
        showTrackInfo(item, result.stats());
    }

    /** Forgets the finished lookup. */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** Drops an info dialog built for earlier info, so the next one shows the new info. */
    void refreshTrackInfoDialog() {
        removeDialog(TRACK_INFO_DIALOG);
    }

    /** New track info opens scrolled to the top. */
    void applyTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Common end of a lookup. It clears the task and pending item at once, then through handler
     * replaces the query dialog with the info dialog. With stats, the song title follows the item
     * title after a blank line, and trackInfoShoutcast lists status, listeners, peak, maximum and
     * bitrate on separate lines. Artist, album and year are always blank on this path.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_QUERY_DIALOG);
                    String shoutcast;
                    // Stats are compared by reference with ListenerStats.none(). That instance
                    // means no stats and gives a plain title with an empty shoutcast section.
                    if ((stats != null) && stats != ListenerStats.none()) {
                        // Uses the platform line separator so each stats entry starts on its own
                        // line in the dialog text.
                        String crLf = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crLf + crLf + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // online is read as a flag: any non-zero value shows the online status.
                        shoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crLf;
                        shoutcast += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + crLf;
                        shoutcast += getString(R.string.metadata_peak_listeners, stats.peakListeners) + crLf;
                        shoutcast += getString(R.string.metadata_max_listeners, stats.maxListeners) + crLf;
                        shoutcast += getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.url);
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, saves it as
     * PLAYLIST_MODE and repaints the indicator. The service playlist is reshuffled only when
     * hasSameOrder reports that its order differs from the local one, or when there is no local
     * playlist.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        //- START: Refresh indicator and save change
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        //- END: Refresh indicator and save change

        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * OFF shows the plain icon in the secondary tint. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, saves it as REPEAT_MODE, repaints the
     * indicator and shows the toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument. Dismissing
     * without a button goes to cancelListener instead.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(title).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Shows exactly one of play and pause. Playback counts only when the service holds this
     * playlist, so playback started from another list still shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isServicePlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isServicePlayingThisPlaylist() {  //- return true if the service holds this playlist
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only an explicit PHONE_TYPE_NONE
     * means there is no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True only when the cache service is bound and the given name is an existing file inside its
     * cache directory.
     */
    private boolean hasCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCacheDirectory(), path).exists();
    }

    /**
     * Expands the refresh item's action view. If the menu has not been built yet, the request is
     * kept in startProgressWhenReady and carried out by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Collapses the action view and drops any deferred request, so a later menu build does not
     * expand it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and with the player state, and reports whether rows need repainting. owner must be set
     * before execute, because doInBackground reads its fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio19636 owner;

        @Override
        protected final void onCancelled() {
        }

        //- return true to repaint
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean repaintNeeded = false;
            //- must have cache service
            if (ownerPlaylist != null && owner.cacheService != null) {
                // enableCaching decides whether cached files count at all. autoDownload lets
                // QUEUED items start downloading during this pass.
                boolean enableCaching = CachePrefs.verifyCachedFiles();
                boolean autoDownload = CachePrefs.deferredDownloadsEnabled();
                String uri;
                if (owner.audioService != null) {
                    boolean playingThis = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another playlist, current is an empty item, so no row
                    // matches it as the current track.
                    AudioItem current = playingThis ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    AudioItem item;
                    //- START: update status of all items in the playlist
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        item = owner.playlist.getItem(i);
                        if (item != null) {
                            uri = item.url;
                            boolean isCurrentTrack = item.sameAs(current);
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                // An available item whose file is gone, or any available item
                                // while caching is off, is marked unavailable. A DOWNLOADED item
                                // that is not available becomes available if its file exists, and
                                // otherwise goes back to NONE.
                                if (cacheItem.available) {
                                    if (!(enableCaching && owner.hasCachedFile(cacheItem.fileName))) {
                                        owner.cacheService.setItemAvailable(uri, false);
                                        repaintNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enableCaching && owner.hasCachedFile(cacheItem.fileName)) {
                                        owner.cacheService.setItemAvailable(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    repaintNeeded = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!playingThis || !isCurrentTrack) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        repaintNeeded = true;
                                    }
                                }
                            }
                            // The current track's record then follows the player: STREAMING or
                            // PLAYING while it plays, PAUSED while paused. A stopped player leaves
                            // the record unchanged.
                            if (playingThis && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    repaintNeeded = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    repaintNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    //- no audio service
                    int trackCount = owner.playlist.size();
                    AudioItem item;
                    //- START: update status of all items in the playlist
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        item = owner.playlist.getItem(i);
                        if (item != null) {
                            uri = item.url;
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (!(enableCaching && owner.hasCachedFile(cacheItem.fileName))) {
                                        owner.cacheService.setItemAvailable(uri, false);
                                        repaintNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enableCaching && owner.hasCachedFile(cacheItem.fileName)) {
                                        owner.cacheService.setItemAvailable(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    repaintNeeded = true;
                                }
                            }
                        }
                    }
                }
                //- END: update status of all items in the playlist
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.cacheService;
            }
            return repaintNeeded;
        }

        /**
         * Runs on the main thread. It repaints all rows once if any record changed, unless the
         * task was cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean repaintNeeded = (Boolean) result;
            if (!isCancelled() && repaintNeeded && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * there.
     */
    private final Handler handler = new Handler();

    /**
     * Handles the service's local broadcasts. All of them are ignored unless the service holds
     * this playlist, so playback of another list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //- START: if not playing this playlist, there is nothing to do
            if (!isServicePlayingThisPlaylist()) {
                return;
            }
            //- END: if not playing this playlist, there is nothing to do

            if ("com.mivorio.dev27966.app202621.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.STATE");
                intent.getIntExtra("com.mivorio.dev27966.app202621.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the pause button, the new now-playing text and zero
                    // progress, and stops any blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        //- START: Update play button
                        updatePlayPauseButtons(true);
                        stopBlink();

                        //- START: Initialize progress indicators
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        //- END: Initialize progress indicators

                        break;
                    // Paused makes the time label blink. Each of the other handled states stops
                    // the blinking.
                    case Paused:
                        //- START: Update play button
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();

                        break;
                    // Stopped resets the progress and clears the title, unless the title already
                    // shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                //- START: Refresh to reflect state changes to the view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev27966.app202621.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newPos = intent.getIntExtra("com.mivorio.dev27966.app202621.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    setCurrentTimeText(TimeFormat.format(newPos));
                }
            } else if ("com.mivorio.dev27966.app202621.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A non-empty text that arrives while the service
                // is stopped becomes blank, unless the title already shows no_track.
                String text = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev27966.app202621.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev27966.app202621.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its place. The
     * service's current item is found in the new list, first by identity and then by URL, and that
     * index becomes current. The service's playback state is copied across as well.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // The service is on a different playlist that does not match the new one,
                        // so it is left on its own list.
                        return;
                    }
                    //- keep the track the service is playing selected in the new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only while it still points at the item being
                    // played. For example, if the service plays X, and X is at row 5 of the new
                    // list, indexOf returns 5 and row 5 becomes current.
                    if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {  //- try less strict comparison
                                trackIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistOffset = 0;
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist with the saved modes. LOADED also saves it and restarts the blinking if the service
     * is paused. NOT_LOADED falls back to expansion, and EXPANDED or an ERROR_EXPANDING status
     * hides the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app202621.Audio19636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceChanged is worked out before playlist is replaced. It is true when the
                // service has no playlist, or one matching the old local list, which means the
                // service should move to the new one.
                boolean serviceChanged = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newlyCreatedPlaylist = Audio19636_PlaylistManager.getCurrentPlaylist();
                if (newlyCreatedPlaylist != null) {
                    playlist = newlyCreatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (serviceChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }

                    refreshPlaybackUi();
                    if ((audioService != null) && isServicePlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev27966.app202621.Audio19636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev27966.app202621.Audio19636.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceChanged = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newlyCreatedPlaylist = Audio19636_PlaylistManager.getCurrentPlaylist();
                if (newlyCreatedPlaylist != null) {
                    playlist = newlyCreatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev27966.app202621.Audio19636.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev27966.app202621.Audio19636.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws if the STATUS extra names no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            //- No more status available, so hide the progress indicator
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

    /**
     * The text goes into statusText before the view is touched, so it survives while the view is
     * missing and is included in the saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts a fresh expansion. An empty playlist with this screen's key and modes is placed in
     * the manager first. The resource arrays and file name are then sent with SAVE_AFTER_EXPANDING
     * set, and the refresh action stays expanded until PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app202621.Audio19636.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio19636_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio19636/playlist_3";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio19636_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.FILES_RES_ID", R.array.Audio19636_track_files);
        intent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio19636_track_titles);
        intent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio19636_track_descriptions);
        intent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio19636_track_types);
        intent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.FILENAME", "Audio19636_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * SHUFFLE keeps the current icon and switches to the primary tint. SEQUENTIAL resets the icon
     * and uses the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved. These are the
     * activity's own preferences, not the file used by getPrefs.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, and also the player state and current index when there is
     * a playlist. NO_POSITION, meaning no row is fully visible, is saved as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as its click and context-menu listener,
     * or gives the existing adapter the current playlist. It then restores the scroll position.
     * When the service is also available, it runs any pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio19636));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        //- START: Restore the list scroll position
        restoreListPosition();
        //- END: Restore the list scroll position

        //- START: Start any pending auto play
        if (playlist != null && audioService != null) {
            boolean startingNewItem;
            // Autoplay only interrupts a stopped service, or a paused one that holds another
            // playlist. A paused session on this playlist is left alone. Either pending request is
            // used up after this check, even when it did not start playback.
            if (autoPlayTrack >= 0) {
                startingNewItem = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !startingNewItem)) {
                    playPlaylistItem(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                startingNewItem = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !startingNewItem)) {
                    playPlaylistItem(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
        //- END: Start any pending auto play
    }

    /**
     * Checks the saved preference first, then the local playlist, then the service, and uses OFF
     * last. The saved value is null only when preferences are unavailable, because a missing key
     * defaults to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, ending with SEQUENTIAL. The saved value already defaults to
     * SEQUENTIAL when the key is missing.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }
        return shuffleMode;
    }

    /**
     * Opened by a fixed name, so every instance of this screen shares PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev27966.app202621.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }
        return repeatMode;
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // used repeatedly to update the seek bar
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            int currentPosition;
            if (audioService != null) {
                if (seekBar != null) {
                    currentPosition = audioService.getCurrentPosition();
                    // -1 means there is no position. The bar is given -1, which it clamps to its
                    // minimum, and the label shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Each tick toggles the current-time view between visible and invisible; stopBlink makes
     * it visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Nothing toggles until currentTimeView has been looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the timer and leaves the label visible. It only acts once currentTimeView has been
     * looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selects the row, then, if the adapter has an item there and the service is known, gives the
     * service this playlist and sends PLAY with the index. If the service is not bound, the same
     * intent is used to bind again and onServiceConnected refreshes the UI later. Otherwise the UI
     * is refreshed now.
     */
    private void playPlaylistItem(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistOffset = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev27966.app202621.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the view reference makes refreshPlaybackUi replace the title with the new
            // track's now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Rebuilds the control bar from the service. When the service holds this playlist, it enables
     * the seek bar, sets its range, position and time labels, starts the once-a-second updates if
     * playing and installs the drag listener. Otherwise it disables and zeroes everything, shows
     * no_track and repaints the rows.
     */
    private void refreshPlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isServicePlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    //- START: Set maximum value of progress indicator
                    seekBar.setMax(audioService.getDuration());
                    //- END: Set maximum value of progress indicator

                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    //- START: Set current value of progress indicator
                    int currentPosition = audioService.getCurrentPosition();
                    String text;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        text = TimeFormat.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int totalTime = audioService.getDuration();
                    // A duration of -1 shows 0:00, the same as the position fallback above.
                    text = (totalTime != -1 ? TimeFormat.format(totalTime) : "0:00");
                    setTotalTimeText(text);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                    //- END: Set current value of progress indicator

                } else {
                    //- START: Indicate no current track
                    seekBar.setProgress(0);
                    //- END: Indicate no current track
                }

                //- START: Let user change progress
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser tells a drag apart from the setProgress calls made in this
                        // class. The label follows the drag even when the service holds another
                        // playlist.
                        if (fromUser && (audioService != null)) {   // ignore programmatic changes
                            if (isServicePlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // also update the time label with the new progress
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                //- END: Let user change progress

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                //- START: Update view
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                //- END: Update view
            }
        }
    }

    /**
     * The playlist to save is placed in the manager with setCurrentPlaylist before the SAVE intent
     * is sent, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app202621.Audio19636.PlaylistManager.action.SAVE", null, this, Audio19636_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.FILENAME", "Audio19636_playlist.json");

        Audio19636_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    //- Broadcast receivers
    private LocalBroadcastManager broadcastManager;

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev27966.app202621.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev27966.app202621.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws, so
     * callers pass only the three types handled here.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

/**
 * Runnable that finishes a lookup with no tags or stats. It swaps the query dialog for the info
 * dialog showing only the item's title and description. refreshTrackInfoDialog removes the old
 * info dialog first, so onCreateDialog builds a new view.
 */
static final class ShowTrackInfoRunnable implements Runnable
{
	final Audio19636 audio;
	final AudioItem item;
	ShowTrackInfoRunnable(Audio19636 anAudio, AudioItem anItem)
	{
		audio = anAudio;
		item = anItem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(TRACK_INFO_QUERY_DIALOG);
		audio.clearTrackInfo();
		audio.refreshTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
    	
    	audio.trackInfoDescription = item.description;
    	audio.applyTrackInfoViews();

  	    audio.showingTrackInfo = true;	
  	    audio.showDialog(TRACK_INFO_DIALOG);
	}
}

/**
 * Closes the query dialog and reports the failure with a toast instead of opening the info dialog.
 */
static final class TrackInfoErrorRunnable implements Runnable
{
	final Audio19636 audio;

	TrackInfoErrorRunnable(Audio19636 anAudio)
	{
		audio = anAudio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(TRACK_INFO_QUERY_DIALOG);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/**
 * InfoCallback that fills the info fields from the returned tags, or with blanks when data is
 * null, then rebuilds and shows the info dialog. It calls the dialog methods directly, so it has
 * to be invoked on the main thread.
 */
static final class TrackInfoReadyCallback implements InfoCallback
{
	final Audio19636 audio;
	final AudioItem item;

	TrackInfoReadyCallback(Audio19636 anAudio, AudioItem anItem)
	{
		audio = anAudio;
		item = anItem;
	}

	@Override
	public final void onInfo(PlaylistData data)
	{
		audio.removeDialog(TRACK_INFO_QUERY_DIALOG);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		if (data != null)
		{
			audio.trackInfoArtist = data.artist;
			audio.trackInfoAlbum = data.album;
			audio.trackInfoYear = data.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
    	
		audio.trackInfoShoutcast = "";
    	
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfoViews();

		audio.showingTrackInfo = true;					
		// The old dialog is removed after the fields are set and before showDialog, so the new one
		// is created and prepared from these values.
		audio.refreshTrackInfoDialog();
		audio.showDialog(TRACK_INFO_DIALOG);
	}
}
}
