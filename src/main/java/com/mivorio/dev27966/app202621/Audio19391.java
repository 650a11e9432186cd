/*
 * Shows a list of audio tracks with toolbar play controls and drives a separately running player
 * service, which it binds in onStart and releases in onStop. Most commands reach the player as
 * intents to its service class, and its state comes back as local broadcasts that
 * AudioServiceReceiver turns into title, time, seek bar and button updates. The playlist is either
 * built straight from four resource arrays or obtained from Audio19391_PlaylistManager, which
 * loads, expands and saves it; the playlist is handed over through a static setter and getter, and
 * a broadcast signals the result. Each newly delivered playlist is reconciled with the one the
 * player holds, and shuffle and repeat modes live in shared preferences that are read before any
 * playlist value. Row context menus lead to setting a track as a system sound through a two-step
 * permission flow, to sharing, to cache downloads, and to a track-info lookup that runs a
 * background task behind a progress dialog before an info dialog opens.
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
 * Acts as the click listener for every control button and as both PlaylistAdapter callbacks:
 * playTrack for a tapped row and onItemContextMenu for a long-pressed one.
 */
public class Audio19391 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Filename for saved playlist
    private static final String PLAYLIST_FILENAME = "Audio19391_playlist.json";

    /**
     * -1 means unset; onCreate fills it from AppNames.getDefaultId, and it is passed to
     * AppNames.getName when sharing.
     */
    int appLabelId = -1;

    // Broadcast manager for local broadcasts
    private LocalBroadcastManager broadcastManager;

    // Parent
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Playlist data
    private Playlist playlist;

    // Utility to start and stop blinking view
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run flips the time label between VISIBLE and INVISIBLE, so a paused position
            // flashes. progressBlinkOn records which state the next run applies, and nothing
            // happens until the label has been looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressBlinkOn ? View.VISIBLE : View.INVISIBLE);
                progressBlinkOn = !progressBlinkOn;
            }
        }
    });

    // View for recycler list
    protected RecyclerView recyclerView;
    /**
     * Kept beside recyclerView so saveListPosition and restoreListPosition can read and set the
     * scroll position; both do nothing while it is null.
     */
    protected LinearLayoutManager layoutManager;

    // Start playing if callback task gets track and play not already started
    private boolean autoPlayPending;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistAdapter first finds both a playlist and a player plays
     * it and resets it to -1; autoPlayPending asks for row 0 in the same way.
     */
    private int autoPlayTrack = -1;

    // Keep track of type of player in use
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Background colour received in onToolbarSwatchReady and painted behind the music controls; it
     * stays 0 until a swatch arrives.
     */
    private int toolbarColor;

    // Icons to indicate shuffle and repeat state
    private int selectedColor = 0xdfffffff;
    /**
     * Both start with the same value. applyToolbarColors replaces selectedColor with the toolbar
     * text colour and derives unselectedColor from it. The shuffle and repeat indicators take
     * selectedColor for an active mode and unselectedColor for an inactive one.
     */
    private int unselectedColor = 0xdfffffff;

    /**
     * Name of the analytics event, built at run time
     *
     * @return "audio_event"
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Created lazily and reused by showToast, so a new message replaces the text on screen instead
     * of queueing a second toast.
     */
    private Toast toast = null;

    private ImageButton playButton;
    /**
     * updatePlayPauseButtons makes one of these VISIBLE and the other GONE, and looks either up
     * again while it is still null.
     */
    private ImageButton pauseButton;

    /**
     * Service stuff.
     */

    // Player
    private boolean serviceBound = false;
    /**
     * serviceBindRequested is set when bindService is called, and serviceBound only once
     * onServiceConnected runs. onStart binds only while both are false, and onStop unbinds when
     * either is true, so a bind still waiting to connect is released as well.
     */
    private boolean serviceBindRequested = false;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it survives a
     * disconnect. Uses check it for null because the first onStart work runs before the connection
     * arrives.
     */
    private AudioService audioService;

    // Cache
    private boolean cacheServiceBound;
    /**
     * Set by cacheConnection. While it is null, the download and delete menu actions start
     * AudioCacheService with an intent instead, and isCachedFileAvailable reports false.
     */
    private AudioCacheService audioCacheService;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Each receiver is created and registered in onStart only while null, and unregistered and
     * nulled in onStop, so repeated starts cannot register one twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Setting ringtone permission request
    private int pendingRequestType = -1;
    /**
     * Sound request parked while a permission dialog or the system settings screen is open. The
     * type is 1 for ringtone, 2 for notification or 3 for alarm and doubles as the runtime
     * permission request code; the track is the row index; -1 in either means nothing is pending.
     */
    private int pendingRequestTrack = -1;

    /**
     * URL of the last stream whose remote lookup failed. isNewHtml uses it to skip a second remote
     * query for that stream, and it is kept across recreation under the LastBad7Html key. Being
     * volatile, a write made in the lookup listener is visible to whichever thread reads it next.
     */
    volatile String lastBadHtml;

    // Permissions for menu buttons
    private boolean alarmEnabled = true;
    /**
     * All four flags are true here. onItemContextMenu adds an entry only for an enabled flag, and
     * onContextItemSelected checks the same flag again before acting.
     */
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean shareEnabled = true;

    // Whether share option appears on menu
    private boolean shareOptionShown = true;

    /**
     * Content view of the track-info dialog (id 2). It is inflated once in onCreateDialog and
     * refilled each time in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is meant to be visible. It is saved and restored, and when set it
     * also makes onCreate load the saved playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog. It is captured in onSaveInstanceState, reapplied
     * after layout in onPrepareDialog, and reset to 0 whenever new info is filled in.
     */
    int trackInfoScrollY;
    /**
     * Texts copied into the dialog by onPrepareDialog. An empty or null value hides that field's
     * heading, divider and text; the title is the exception and falls back to a placeholder
     * string.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is compared
     * with the no_track string to decide whether a stop should blank the title, and it is saved
     * with instance state.
     */
    private String statusText;
    /**
     * Display rotation recorded when the activity is created.
     */
    private int lastRotation = -1;

    // Thread/task for querying remote track info
    private boolean retainingInstance;
    /**
     * pendingTrack is the row whose info is being fetched and pendingTask is the background
     * lookup. Cancelling the progress dialog or destroying the activity clears both. Before
     * showing a successful result, the listeners compare pendingTrack with the track they
     * captured, so a result for a cancelled lookup is dropped.
     */
    AudioItem pendingTrack;
    LoadTask pendingTask;

    // Cache file optimizer
    private CacheSyncTask cacheSyncTask;

    // Playlist can be expanded?
    private boolean playlistExpandable;

    // Refresh playlist menu item
    private boolean needRefreshAction;
    /**
     * refreshMenuItem stays null until onCreateOptionsMenu keeps the refresh entry.
     * progressWhenReady remembers a refresh animation that was asked for before then, so the
     * animation can start once the item exists.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;

    // Constants for startActivityForResult
    private static final int REQUEST_WRITE_SETTINGS = 50;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio19391_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Start animation for toolbar refresh action (reload playlist)
     */
    private void startRefreshAnimation() {
        // Before the options menu is built there is no item to animate, so only the request is
        // recorded; onCreateOptionsMenu calls back here when progressWhenReady is set.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Stop animation for toolbar refresh action (reload playlist)
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even when there is no item, so a start that was only recorded cannot fire after
        // the refresh has already ended.
        progressWhenReady = false;
    }

    /**
     * Set track title
     */
    private void setTrackTitle(String title) {
        // Stored before the view lookup, so the text survives in statusText even when no title
        // view can be found.
        statusText = title;
        // Looked up lazily because onStop and playPlaylistItem null the cached view to force a
        // fresh lookup.
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Set current play time
     *
     * @param time Text of current time
     */
    private void setCurrentTimeText(String time) {
        // Same lazy lookup as setTrackTitle. The cached view is also what the blink runnable and
        // stopProgressBlink act on.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Set total play time
     *
     * @param time Text for track length
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Cached by updatePlayerUi and nulled in onStop; progressUpdater stops rescheduling once it is
     * null.
     */
    private SeekBar seekBar;

    private boolean progressBlinkOn = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Created on the thread that builds the activity, so runnables posted from background lookup
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Task to update progress counter
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run copies the player position into the seek bar and label. It reposts itself
            // after 1000 ms only while the player is playing, so the chain ends by itself on pause
            // or stop, or once the service or seek bar is gone.
            if (audioService != null && seekBar != null) {
                int progress = audioService.getCurrentPosition();
                // A position of -1 means the player has none; the label then reads 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Scroll view to remembered position
     */
    private void restoreListPosition() {
        // Uses this activity's private preferences, which are separate from getPrefs. With no
        // saved value, the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Save position in list
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row. NO_POSITION, returned for example when no row is
            // fully visible, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Preferences file shared by audio activities
     *
     * @return SharedPreferences to use
     */
    private SharedPreferences getPrefs() {
        // Named by a fixed string rather than by this class, unlike getPreferences above; the
        // shuffle and repeat modes are stored and read here.
        return Audio19391.this.getSharedPreferences("com.mivorio.dev27966.app202621.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Create string descriptive of current track
     *
     * @param currentItem the item
     * @return string
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        // Builds the share text. For example, title Song, artist Band, no album and year 1999 give
        // Song (Band, 1999), and title Song with only album Live gives Song (Live); a shareable
        // URL is then appended after a space. With no title the URL alone is used, and with
        // neither, the listening_to string is filled with an empty string.
        String trackInfo = "";
        if ((currentItem != null) && currentItem.title != null && currentItem.title.length() > 0) {
            trackInfo = currentItem.title;
            String artist = currentItem.artist;
            String album = currentItem.album;
            String year = currentItem.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            if (haveArtist || haveAlbum || haveYear) {
                trackInfo += " (";
                if (haveArtist) {
                    trackInfo += artist;
                    if (haveAlbum) {
                        trackInfo += ", " + album;
                        if (haveYear) {
                            trackInfo += ", " + year;
                        }
                    } else {
                        if (haveYear) {
                            trackInfo += ", " + year;
                        }
                    }
                } else {
                    if (haveAlbum) {
                        trackInfo += album;
                        if (haveYear) {
                            trackInfo += ", " + year;
                        }
                    } else {
                        if (haveYear) {
                            trackInfo += year;
                        }
                    }
                }
                trackInfo += ")";
            }
            if (currentItem.hasShareableUrl()) {
                if (trackInfo.length() > 0) {
                    trackInfo += " ";
                }
                trackInfo += currentItem.url;
            }
        } else if ((currentItem != null) && currentItem.url != null && currentItem.url.length() > 0) {
            trackInfo = currentItem.url;
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Set the selected item as one of the sounds on the device
     *
     * @param type 1 for ringtone, 2 for notification, 3 for alarm
     * @param track      Track to get sound from
     */
    private void setAsSound(final int type, int track) {
        // See if we have permission first
        pendingRequestType = type;
        pendingRequestTrack = track;
        // Storage permission is checked first. Without it, the method only starts a request and
        // returns, and onRequestPermissionsResult later starts the task for pendingRequestTrack.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirm dialog explains the
            // request first. OK requests the permission, while Cancel or dismissing clears the
            // parked request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: { // Request permission
                                // pendingRequestType is passed as the request code, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart.
                                ActivityCompat.requestPermissions(Audio19391.this,
                                        new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestType);
                                // Do NOT execute task here!!!
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: { // Just exit
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                            }
                            default: { // Canceled
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                            }
                        }
                    }
                };
                // Pressing Back or touching outside reaches onCancel rather than the button
                // listener, so the parked request is cleared here too.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
                return;
            } else {
                // No rationale is needed, so the system permission prompt is shown directly, with
                // the sound type as the request code.
                ActivityCompat.requestPermissions(Audio19391.this,
                        new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
                // Do NOT execute task here!!!
                return;
            }
        } else {
            // Permission is already granted, so the menu type is mapped to its RingtoneManager
            // constant and the task starts at once; for example, type 2 becomes TYPE_NOTIFICATION.
            // The parked request is cleared afterwards.
            switch(type) {
                case 1:
                    startSetRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
                // Any other type starts nothing, but the parked request is still cleared below.
                default:
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Start dialog asking if user wants to grant WRITE_SETTINGS permission
     */
    private void requestWriteSettingsPermission(int type, int track) {
        // The request is parked before the dialog because the settings screen returns to
        // onActivityResult, which resumes from these two fields.
        pendingRequestType = type;
        pendingRequestTrack = track;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Start new activity to ask for write settings permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app rather than
                        // the general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev27966.app202621"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: { // Just exit
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                    }
                    default: { // Canceled
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Show a message with buttons and a cancel handler
     *
     * @param message Text of dialog
     * @param listener Button listener
     * @param cancelListener Cancel listener
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the button constant; the
        // cancel listener covers dismissal without a button.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Check if app can change settings, such as default ringtone and notification
     *
     * @return true if change settings allowed
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        // Runtime write-settings permission exists from API 23; earlier versions are treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Update the UI with player info
     */
    private void updatePlayerUi() {
        // Looked up again on every call because onStop drops the cached seek bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Live values are shown only when the player is bound and holds this activity's
            // playlist. Otherwise the else branch resets every control, so another screen's
            // playback is not shown here.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it is missing or still reads no_track, so an
                    // error message or stream text already on screen is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Uses the same -1 convention as progressUpdater. The duration uses it too, so
                    // an unknown length shows 0:00.
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    progress = audioService.getDuration();
                    setTotalTimeText((progress != -1) ? TimeFormat.format(progress) : "0:00");
                    // Starts the once-a-second refresh only while playing; a paused track keeps
                    // the position set above.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call. Only user drags act on it: with a
                // player bound they update the time label, and they seek only when this playlist
                // is the one playing. Programmatic setProgress calls are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormat.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Reset state: the seek bar is disabled, both times read zero, the title reads
                // no_track, blinking stops, and the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Show either the play or the pause button
     *
     * @param playing true if audio is playing
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while the player is playing this activity's playlist, so playback of
        // any other playlist leaves the play button visible.
        if (playing && isPlayingThisPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stop the progress indicator blink, usually when the seconds are changing
     */
    private void stopProgressBlink() {
        // The blink may have left the label INVISIBLE, so it is forced visible after stopping.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Is the player using this activity's playlist?
     *
     * @return True if the player's playlist matches this one
     */
    private boolean isPlayingThisPlaylist() {
        // Whether the two lists correspond is decided by Playlist.matches. The result is false
        // whenever the player is unbound or either playlist is missing.
        return (audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
    }

    // UI

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shown, the share entry is forced into the toolbar with an icon; otherwise it is
        // removed from the menu.
        if (shareOptionShown) {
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

        // needRefreshAction is set only for playlists the manager can expand. Keeping the item
        // reference lets start and stop of the refresh animation act on it, and a refresh
        // requested earlier starts animating now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.mivorio.dev27966.app202621.R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev27966.app202621.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked shuffle and repeat entries follow
        // getShuffleMode and getRepeatMode, which read preferences first.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // The off entry is checked if the mode matches no case.
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that leave handled false also pass the item to the superclass. The shuffle entries
        // do so after changing the mode, and the repeat entries only when there is no playlist.
        boolean handled = true;
        switch (item.getItemId()) {
            // Refresh stores the scroll position first and then asks the manager to rebuild the
            // playlist from resources; the result arrives as PLAYLIST_EXPANDED.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio19391.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Share text, in order of preference: the player's now-playing text when a track is
            // loaded, plus the track URL if it is shareable; then the playlist's current row
            // through buildNowPlayingText; then the app name. For example, loaded text Song (Band)
            // with URL u gives the listening_to text, a space, and u.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String track = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as if it were a title.
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, track);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasShareableUrl()) {
                        nowPlaying += (nowPlaying.length() > 0 ? " " : "") + currentTrack.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(currentItem);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppNames.getName(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            }
            // Stop is sent as an intent carrying the player's own stop action to its class, not as
            // a direct method call.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Set shuffle mode on playlist, player, and indicators
     *
     * @param mode Shuffle mode
     * @param message Message to toast, or null
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Set playlist shuffle mode
        if (playlist != null) {
            // The local playlist is changed first, so the hasSameOrder check below compares the
            // player's list against the new order.
            playlist.shuffleMode = mode;
            // Turning shuffle on reorders this list; turning it off restores the list's own order,
            // which the playlist follows at its next move.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle(); // Don't shuffle if turning off shuffle
            }
        }
        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Don't shuffle if turning off shuffle or if playlist is already shuffled
                if (!((playlist != null) && currentPlaylist.hasSameOrder(playlist))) {
                    // Reached only when the player's list differs in order from this one, so it
                    // gets its own shuffle. When it is the same object adopted in
                    // onServiceConnected, the shuffle above has already applied to it.
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Saved under PLAYLIST_MODE as the enum name, which loadShufflePref parses back, so
        // getShuffleMode reports this value from now on.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Indicator taps pass a message and get a toast; menu choices pass null and stay silent.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Set repeat mode on playlist, player, and indicators
     *
     * @param mode Repeat mode
     * @param message Message to toast, or null
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The player receives the mode through its setter and the local playlist through its
        // field, so both copies report the same mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved under REPEAT_MODE; loadRepeatPref reads it back ahead of any playlist or
                // player value.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update graphics for shuffle button
     *
     * @param mode Shuffle mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            int color;
            // Shuffle keeps whatever drawable is current and only takes selectedColor; sequential
            // restores the standard drawable and takes unselectedColor.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = unselectedColor;
                    break;
                case SHUFFLE:
                    color = selectedColor;
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Update graphics for repeat button
     *
     * @param mode Repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int color;
            // Off uses the plain repeat icon in unselectedColor, one-track uses the repeat-one
            // icon in selectedColor, and all-tracks uses the plain icon in selectedColor.
            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = unselectedColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = selectedColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = selectedColor;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this activity's playlist to the player before sending the play intent, so
            // the requested row index refers to this list; with no playlist, row 0 is requested.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev27966.app202621.extra.TRACK_INDEX", track);
                    playIntent.putExtra("com.mivorio.dev27966.app202621.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.mivorio.dev27966.app202621.R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == com.mivorio.dev27966.app202621.R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == com.mivorio.dev27966.app202621.R.id.prev) {
                // Previous and next go to the player only while it plays this playlist. Otherwise
                // only the local current row moves and the list redraws, so the next play starts
                // from that row.
                if (isPlayingThisPlaylist()) {
                    Intent stopIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                } else {
                    // Just change the current track in the playlist
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio19391.this, com.mivorio.dev27966.app202621.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.mivorio.dev27966.app202621.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent stopIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                } else {
                    // Just change the current track in the playlist
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio19391.this, com.mivorio.dev27966.app202621.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.mivorio.dev27966.app202621.R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev27966.app202621.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev27966.app202621.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.mivorio.dev27966.app202621.R.id.indicator_repeat) {
                // Repeat cycles off, one track, all tracks, then off again, with a toast for each
                // new mode.
                switch (getRepeatMode()) {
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
                }
            }
        }
    }

    /**
     * Start playing selected track
     *
     * @param track Track to play
     */
    private void playPlaylistItem(int track) {
        // The current row is set first, so the playlist handed to the player already points at the
        // requested row.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
        // The item comes from the adapter. With no adapter or item, or no player reference,
        // nothing is started.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(track) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistOffset = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev27966.app202621.extra.TRACK_INDEX", track);
            // The player is started as a service before any bind, so it keeps running after this
            // activity unbinds.
            startService(playIntent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;

            // If the connection was lost, rebinding lets onServiceConnected refresh the UI;
            // otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    @Override
    public void playTrack(int track) {
        // Negative row indexes from the adapter are ignored.
        if (track >= 0) {
            playPlaylistItem(track);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Show feedback message using Toast
     *
     * @param message Text to show
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text and reused for every later message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        // A background of -1 means no swatch, so the controls keep their current background. The
        // text colour is still applied, and -1 there means theme colours.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(text);
    }

    /**
     * Apply color scheme to play control icons, etc.
     *
     * @param color Color for text
     */
    private void applyToolbarColors(int color) {
        // -1 means no explicit colour: the toolbar theme's text colour is used when a theme is
        // found; otherwise selectedColor keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                selectedColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeId));
            }
        } else {
            selectedColor = color;
        }
        // unselectedColor defaults to selectedColor and becomes the theme's disabled variant of it
        // when a toolbar theme exists.
        unselectedColor = selectedColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            unselectedColor = ThemeUtils.getDisabledColor(ThemeUtils.getTheme(this, themeId), selectedColor);
        }
        // Play, pause, prev, next, the title and both time labels take selectedColor. The shuffle
        // and repeat indicators start in unselectedColor until an indicator update tints them by
        // mode.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(selectedColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(selectedColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorsShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorsShuffle != null) {
            indicatorsShuffle.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorsRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorsRepeat != null) {
            indicatorsRepeat.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(selectedColor);
        }
    }

    /**
     * Detect whether external storage is mounted
     *
     * @return true if mounted
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or absent storage reports false.
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Set as one of the system sounds
     *
     * @param index track index
     * @param type Ringtone type
     */
    private void startSetRingtone(int index, int type) {
        // Checks run in order: storage mounted, playlist present, index valid, not a live stream,
        // and telephony for ringtones. Each failure shows its own toast and starts nothing.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(com.mivorio.dev27966.app202621.R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type));
                        Toast.makeText(Audio19391.this, message, Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        // SetRingtoneService receives the item, the playlist's audio folder and
                        // the RingtoneManager type. Its outcome comes back as the RINGTONE_SET or
                        // ERROR broadcast that SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev27966.app202621.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev27966.app202621.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev27966.app202621.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        // A ringtone was requested on a device without telephony. For example, a
                        // device reporting PHONE_TYPE_NONE can still set notification and alarm
                        // sounds but lands here for TYPE_RINGTONE.
                        Toast.makeText(this, com.mivorio.dev27966.app202621.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio19391.this, com.mivorio.dev27966.app202621.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio19391.this, com.mivorio.dev27966.app202621.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(com.mivorio.dev27966.app202621.R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast.makeText(Audio19391.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Detect whether device has telephony
     *
     * @return true if supports telephony
     */
    private boolean hasTelephony() {
        // Telephony is assumed when the manager is unavailable; only PHONE_TYPE_NONE counts as no
        // phone.
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ((telephonyManager != null) && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Map ringtone type to string
     *
     * @param type Type of ringtone
     * @return String, common name of type
     */
    private String ringtoneTypeName(int type) {
        int id = com.mivorio.dev27966.app202621.R.string.ringtone;
        // Every caller here passes one of the three RingtoneManager types; any other value throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = com.mivorio.dev27966.app202621.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = com.mivorio.dev27966.app202621.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = com.mivorio.dev27966.app202621.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Handles broadcasts from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the player is playing this activity's playlist, so
            // playback started elsewhere cannot change this screen.
            if (!isPlayingThisPlaylist()) {
                return;
            } else if ("com.mivorio.dev27966.app202621.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name an AudioService.PlaybackState, because Enum.valueOf
                // throws on a null or unknown name.
                String state = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.STATE");
                intent.getIntExtra("com.mivorio.dev27966.app202621.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button at once and resets the position to 0:00, so
                    // the previous track's time does not linger.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing refreshes everything from the player, which also restarts the
                    // progress updater.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;
                    // Paused keeps the position on screen and starts blinking it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    // Stopped resets the position and blanks the title, unless the title already
                    // reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        if (statusText != null && !statusText.equals(getString(com.mivorio.dev27966.app202621.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                }
                // Every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev27966.app202621.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is absent.
                    int position = intent.getIntExtra("com.mivorio.dev27966.app202621.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev27966.app202621.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked while the player is stopped
                // and the title shows something other than no_track, matching the Stopped handling
                // above.
                if (text == null || text.length() == 0) {
                    text = getString(com.mivorio.dev27966.app202621.R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(com.mivorio.dev27966.app202621.R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev27966.app202621.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev27966.app202621.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Callbacks for player
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Connection to the service
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            // The flag is set before the UI refresh below, so code reached from here sees a live
            // connection.
            serviceBound = true;

            // Show connection to user
            updatePlayerUi();

            // Start blinker if necessary
            if (audioService != null && isPlayingThisPlaylist() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) { // Show paused
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // Keep this view's playlist consistent with the one the player is already using
            if (playlist != null && audioService != null) {
                // Reconciles the two lists. A non-empty player list that matches this one replaces
                // the local object, so both sides share one list and one current row. A missing or
                // empty player list is replaced by this one, and a non-empty list for other
                // content is left playing.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playlistOffset = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the shared object too, so the rows follow the
                        // player's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else { // Update playlist in audio service
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    audioService.setAutoPlay(false);
                }
                // Pending auto-play runs only now that both a playlist and a player exist;
                // autoPlayTrack takes precedence over autoPlayPending.
                if (autoPlayTrack >= 0) {
                    playPlaylistItem(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playPlaylistItem(0);
                    autoPlayPending = false;
                }
            }

            // Update repeat and shuffle indicators for user
            updateShuffleIndicator(getShuffleMode());
            // The indicators are redrawn from the preference-first mode lookups once the player is
            // known.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes. audioService keeps its reference until onDestroy, so a later
            // play rebinds through playPlaylistItem.
            serviceBound = false;
        }
    };

    /**
     * Callbacks for cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Connection to the service
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // The shared cache file is set first, and then this activity's own cache file is
            // merged into it and deleted.
            cacheServiceBound = true;

            // Set file to use in cache preferences
            audioCacheService.setCurrentFile("audio_cache.dat");

            // Merge this activity's cache file
            audioCacheService.mergeAndDeleteFile("Audio19391_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
        }
    };

    /**
     * Receiver for broadcasts from AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    // Playlist manager actions and broadcasts
    static final String LOAD_ACTION = "com.mivorio.dev27966.app202621.Audio19391.PlaylistManager.action.LOAD";
    /**
     * Request actions sent to Audio19391_PlaylistManager: LOAD by loadPlaylist, EXPAND by
     * expandPlaylist and SAVE by savePlaylist.
     */
    static final String EXPAND_ACTION = "com.mivorio.dev27966.app202621.Audio19391.PlaylistManager.action.EXPAND";
    static final String SAVE_ACTION = "com.mivorio.dev27966.app202621.Audio19391.PlaylistManager.action.SAVE";

    /**
     * Replies broadcast by the manager; getPlaylistLoadingIntentFilter subscribes
     * PlaylistManagerReceiver to all five.
     */
    static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev27966.app202621.Audio19391.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev27966.app202621.Audio19391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev27966.app202621.Audio19391.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev27966.app202621.Audio19391.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_ERROR_ACTION = "com.mivorio.dev27966.app202621.Audio19391.PlaylistManager.broadcast.ERROR";

    // Intent categories
    private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

    /**
     * Start the playlist manager service to load the playlist from a file
     */
    private void loadPlaylist(long fileExpirationMilli) {
        // Results come back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
        // receiver fall back to expandPlaylist.
        Intent loadIntent = new Intent(LOAD_ACTION, null, this,
                Audio19391_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager receives the maximum age of the saved file in milliseconds. onCreate passes
        // DAY_IN_MILLIS (24 hours) on a fresh start and 0 when restoring state.
        loadIntent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.MAX_AGE_MILLISECS", fileExpirationMilli);
        startService(loadIntent);
    }

    /**
     * Start the playlist manager service to save the playlist to a file
     */
    private void savePlaylist() {
        Intent loadIntent = new Intent(SAVE_ACTION, null, this,
                Audio19391_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist goes through the manager's static setter before the intent is sent, since
        // the intent carries only the file name.
        Audio19391_PlaylistManager.setPlaylist(playlist);
        startService(loadIntent);
    }

    /**
     * Start the playlist manager service to expand the playlist
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(EXPAND_ACTION, null,
                getApplicationContext(), Audio19391_PlaylistManager.class);
        // An empty template carrying the key, creation mode, current modes and class name is
        // handed over through the static setter. The intent carries the ids of the four parallel
        // resource arrays that describe the tracks.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio19391/playlist_7";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio19391_PlaylistManager.setPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.FILES_RES_ID", R.array.Audio19391_track_files);
        expandIntent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio19391_track_titles);
        expandIntent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio19391_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio19391_track_types);
        expandIntent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager is asked to save after expanding; the EXPANDED handler itself does not call
        // savePlaylist.
        expandIntent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }


    // Intents to receiving responses
    private IntentFilter playlistLoadingIntentFilter = null;

    /**
     * Receiver for PlaylistManager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (PLAYLIST_LOADED_ACTION.equals(action)) {
                // Decided before the playlist is replaced, because it compares the player's list
                // with the old one. It is true when a player is bound and holds either no list or
                // one matching the old list; a player busy with other content is left alone.
                boolean changePlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist)));
                // Modes are read before the swap and copied onto the new list, so a loaded file
                // cannot override the user's current shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio19391_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist carries the player's current row and playback state over to the
                    // new list.
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the loaded playlist again
                    savePlaylist();
                    // The new list goes to the player only when changePlaylist allows it, with the
                    // offset reset to 0.
                    if (changePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                    updatePlayerUi();

                    // Start blinker if necessary
                    if (audioService != null && isPlayingThisPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) { // Show paused
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                // No usable saved file, so the list is rebuilt from resources, which reports back
                // as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
                boolean changePlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio19391_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (changePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                }
                // The spinner is stopped even when no playlist came back.
                stopRefreshAnimation();
            } else if (PLAYLIST_SAVED_ACTION.equals(action)) {
            } else if (PLAYLIST_ERROR_ACTION.equals(action)) {
                String result = intent.getStringExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.STATUS");
                if (result != null) {
                    // STATUS must name a PlaylistStatus. Only ERROR_EXPANDING changes anything
                    // here, by stopping the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(result);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                    }
                }
            }
        }
    }

    // Broadcasts from SetRingtoneService
    private static final String RINGTONE_SET_ACTION = "com.mivorio.dev27966.app202621.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR_ACTION = "com.mivorio.dev27966.app202621.SetRingtoneService.ERROR";

    /**
     * Receiver for SetRingtoneService broadcasts
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RINGTONE_SET_ACTION.equals(action)) {
            } else if (RINGTONE_ERROR_ACTION.equals(action)) {
            }
        }
    }

    /**
     * Sync the playlist in the player with the one in this activity.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        // Needs both a player and a new list; otherwise nothing changes.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no player list, the new list is simply handed over below.
            if (servicePlaylist != null) {
                Playlist.beginSync();
                // When Playlist.sameAs reports the player's list and the current list as the same,
                // the state is copied without an index search. A player list for other content,
                // where matches is false, is left untouched, and the method returns before handing
                // anything over.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) { // Playlists are not for the same source data
                        return;
                    }
                    // Try to load the current track into the current playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The player's current row is trusted only when its item is the one actually
                    // loaded; otherwise the loaded item is searched for in the new list, first as
                    // an item and then by URL. For example, player row 4 holding the loaded item
                    // gives row 4 in the new list, while row -1 with the loaded item at row 7 of
                    // the new list gives row 7.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves the new list's current row unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state lets the new list record whether the player is
                // playing, paused or stopped.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistOffset = 0;
        }
    }

    /**
     * Compose single intent filter for a PlaylistManager response
     *
     * @return Filter with response actions
     */
    private IntentFilter getPlaylistLoadingIntentFilter() {
        // Built once and cached for every later registration.
        if (playlistLoadingIntentFilter == null) {
            playlistLoadingIntentFilter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            playlistLoadingIntentFilter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            playlistLoadingIntentFilter.addAction(PLAYLIST_SAVED_ACTION);
            playlistLoadingIntentFilter.addAction(PLAYLIST_EXPANDED_ACTION);
            playlistLoadingIntentFilter.addAction(PLAYLIST_ERROR_ACTION);
            playlistLoadingIntentFilter.addCategory(CATEGORY_DEFAULT);
        }
        return playlistLoadingIntentFilter;
    }

    // Intents to receiving responses
    private IntentFilter audioIntentFilter = null;

    /**
     * Compose single intent filter for an AudioService broadcast
     *
     * @return Filter with broadcast actions
     */
    private IntentFilter getAudioIntentFilter() {
        // Lists every AudioService broadcast that AudioServiceReceiver handles; built once and
        // cached.
        if (audioIntentFilter == null) {
            audioIntentFilter = new IntentFilter("com.mivorio.dev27966.app202621.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev27966.app202621.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev27966.app202621.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev27966.app202621.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev27966.app202621.broadcast.ERROR");
            audioIntentFilter.addCategory(CATEGORY_DEFAULT);
        }
        return audioIntentFilter;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 is the track-info view, created once and refilled by onPrepareDialog. OK
            // and cancel both clear showingTrackInfo, so the dialog is not shown again after
            // recreation.
            case 2: {
                final Context context = this;
                LayoutInflater inflater = LayoutInflater.from(context);
                trackInfoView = inflater.inflate(com.mivorio.dev27966.app202621.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(context).
                        setTitle(com.mivorio.dev27966.app202621.R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo =  false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo =  false;
                            }
                        }).
                        create();
                break;
            }
            // Dialog 3 is an indeterminate spinner shown while a lookup runs. Cancelling it
            // cancels the task, clears the pending lookup and removes the dialog, so the next
            // request builds a fresh one.
            case 3: {
                int messageId = com.mivorio.dev27966.app202621.R.string.getting_track_info;
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(messageId));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled only while showingTrackInfo is set and its view exists.
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            TextView title = (TextView)trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.title_text);
            if (title != null) {
                // An empty title falls back to the track_has_no_title string.
                title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                        getString(com.mivorio.dev27966.app202621.R.string.track_has_no_title));
            }
            // The artist, album, year, stream-stats and description groups all follow one pattern:
            // heading, divider and text are shown together when the value is non-empty, and all
            // are hidden otherwise.
            View artistHeading = trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.artist_line);
            TextView artist = (TextView)trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artist != null) {
                    artist.setText(trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artist != null) {
                    artist.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.album_heading);
            View albumLine = trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.album_line);
            TextView album = (TextView)trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (album != null) {
                    album.setText(trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (album != null) {
                    album.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.year_heading);
            View yearLine = trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.year_line);
            TextView year = (TextView)trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (year != null) {
                    year.setText(trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (year != null) {
                    year.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.shoutcast_line);
            TextView shoutcast = (TextView)trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcast != null) {
                    shoutcast.setText(trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcast != null) {
                    shoutcast.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.description_line);
            TextView description = (TextView)trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (description != null) {
                    description.setText(trackInfoDescription);
                    description.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.mivorio.dev27966.app202621.R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the saved offset is applied after the view has been laid out
                        // with the new text.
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
                if (description != null) {
                    description.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingTrack when it is prepared, so the task begins
            // with its spinner already on screen.
            if (pendingTrack != null) {
                final AudioItem trackToCheck = pendingTrack;
                // Live streams get a remote stats query, unless the same URL failed last time; in
                // that case info is shown straight away without stats.
                if (trackToCheck.type.isLiveStream()) {
                    if (isNewHtml(trackToCheck.url)) {
                        pendingTrack = trackToCheck;
                        LoadTask.Listener listener =
                                new LoadTask.Listener() {
                                    @Override
                                    public void onLoadTaskCompleted(LoadTask.Reason reason, Object response) {
                                        onTaskFinish(LoadResult.of(reason, response));
                                    }

                                    public void onTaskFinish(LoadResult result) {
                                        // Success needs status 0 and a ListenerStats response.
                                        // Anything else records the URL in lastBadHtml and shows
                                        // the basic info.
                                        if (result != null && result.status == 0 &&
                                                result.response instanceof ListenerStats) {
                                            // If user hasn't canceled, show the stream info
                                            if (pendingTrack == trackToCheck) {
                                                // Skipped when the lookup was cancelled or replaced,
                                                // since pendingTrack then differs from the captured
                                                // track.
                                                showTrackInfo(trackToCheck, (ListenerStats) result.response);
                                            }
                                        } else {
                                            lastBadHtml = trackToCheck.url;
                                            showTrackInfo(trackToCheck, ListenerStats.none());
                                        }
                                    }
                                };
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        pendingTask = remoteTask;
                        remoteTask.execute(trackToCheck.url);
                    } else {
                        showTrackInfo(trackToCheck, ListenerStats.none());
                    }
                } else {
                    // For files and assets, a PlaylistData result supplies title, artist, album
                    // and year; any other non-null result shows just the item's own title and
                    // description.
                    pendingTrack = trackToCheck;
                    LoadTask.Listener listener =
                            new LoadTask.Listener() {
                                @Override
                                public void onLoadTaskCompleted(LoadTask.Reason reason, Object response) {
                                    onTaskFinish(LoadResult.of(reason, response));
                                }

                                public void onTaskFinish(final LoadResult result) {
                                    // If user hasn't canceled, store info and show it
                                    if (result.response != null && pendingTrack == trackToCheck) {
                                        // A result is acted on only if it has a response and this
                                        // lookup is still current; the work is posted to the UI
                                        // thread.
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Checked again on the UI thread, because the
                                                    // spinner may have been cancelled while this
                                                    // runnable waited.
                                                    if (pendingTask != null) {
                                                        if (result.response instanceof PlaylistData) {
                                                            PlaylistData info = (PlaylistData)result.response;
                                                            trackInfoTitle = info.title;
                                                            trackInfoArtist = info.artist;
                                                            trackInfoAlbum = info.album;
                                                            trackInfoYear = info.year;
                                                            trackInfoDescription = trackToCheck.description;
                                                            trackInfoShoutcast = "";
                                                            trackInfoScrollY = 0;
                                                        } else {
                                                            trackInfoTitle = trackToCheck.title;
                                                            trackInfoArtist = "";
                                                            trackInfoAlbum = "";
                                                            trackInfoYear = "";
                                                            trackInfoDescription = trackToCheck.description;
                                                            trackInfoShoutcast = "";
                                                            trackInfoScrollY = 0;
                                                        }
                                                        showingTrackInfo = true;
                                                        showDialog(2);
                                                    }
                                                    // Always clears the lookup and removes the spinner,
                                                    // even after a cancel.
                                                    pendingTask = null;
                                                    pendingTrack = null;
                                                    removeDialog(3);
                                                }
                                            });
                                        }
                                    } else if (result.status != 0) { // There was a failure
                                        // A non-zero status still shows the dialog with the item's
                                        // own title and description, after the spinner is removed.
                                        pendingTrack = null;
                                        pendingTask = null;
                                        removeDialog(3);
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    trackInfoTitle = trackToCheck.title;
                                                    trackInfoArtist = "";
                                                    trackInfoAlbum = "";
                                                    trackInfoYear = "";
                                                    trackInfoDescription = trackToCheck.description;
                                                    trackInfoShoutcast = "";
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(2);
                                                }
                                            });
                                        }
                                    }
                                }
                            };
                    // Assets are opened here as file descriptors for AssetTrackInfoTask; other
                    // URLs go to LocalTrackInfoTask as plain strings.
                    if (trackToCheck.isAsset()) { // Asset URIs must be treated as special case
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String uri = trackToCheck.url;
                            String playlistFolder = playlist != null ? playlist.audioFolder : null;
                            // A non-empty playlist audio folder prefixes the path; for example,
                            // folder audio and URL a.mp3 open audio/a.mp3.
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                uri = playlistFolder + "/" + uri;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(uri);
                            assetTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the lookup, then on the UI
                            // thread the spinner is removed and a toast names the track title.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        int messageId = com.mivorio.dev27966.app202621.R.string.track_info_error_message;
                                        Toast.makeText(Audio19391.this, getString(messageId, trackToCheck.title),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
                        pendingTask = localTask;
                        localTask.execute(trackToCheck.url);
                    }
                }
            } else if (handler != null) {
                // No track to look up, so the error toast shows a question mark in place of a
                // title.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int messageId = com.mivorio.dev27966.app202621.R.string.track_info_error_message;
                        Toast.makeText(Audio19391.this, getString(messageId, "?"),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    private boolean isNewHtml(String html) {
        // True for any non-null URL except the last one whose remote lookup failed. For example,
        // with lastBadHtml set to u, u gives false and v gives true.
        return html != null && !html.equals(lastBadHtml);
    }

    /** A lookup's result, shown as listener stats. */
    void showTrackInfo(AudioItem item, LoadResult result) {
        showTrackInfo(item, result.stats());
    }

    /** Forgets the finished lookup. */
    void clearTrackInfo() {
        pendingTask = null;
        pendingTrack = null;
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
     * Show the track info dialog for a stream
     *
     * @param trackToCheck Track to describe
     * @param stats   Stream statistics, or the empty statistics
     */
    private void showTrackInfo(final AudioItem trackToCheck, final ListenerStats stats) {
        // The lookup state is cleared at once, so any other result still arriving for this track
        // fails the pendingTrack check.
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // ListenerStats.none() is the no-stats value and is compared by reference.
                    if (stats != null && stats != ListenerStats.none()) {
                        String eol = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the track title, a blank
                        // line, then the song; for example, Radio and Tune give Radio, two line
                        // breaks, Tune.
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = trackToCheck.title + eol + eol + stats.getSongTitle();
                        } else {
                            trackInfoTitle = trackToCheck.title;
                        }
                        // Five lines joined with the platform line separator: online or offline,
                        // current and unique listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast = getString(stats.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                eol + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
                                eol + getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                                eol + getString(R.string.metadata_max_listeners, stats.maxListeners) +
                                eol + getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = trackToCheck.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info has no artist, album or year, so those fields are emptied and
                    // their groups hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackToCheck.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo =  true;
                    showDialog(2);
                    isNewHtml(trackToCheck.url);
                }
            });
        }
    }

    /**
     * When back from the write settings screen, continue setting the sound
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                // Back from the settings page: with permission granted, the parked request resumes
                // through setAsSound, which may still ask for storage permission; without it, the
                // request is dropped.
                if (canWriteSettings()) {
                    if ((pendingRequestType != -1) && (pendingRequestTrack != -1)) {
                        setAsSound(pendingRequestType, pendingRequestTrack);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request codes 1 to 3 are the sound types passed by setAsSound. A grant starts the
            // task for the parked track, and a denial starts nothing.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The parked request is cleared whatever the outcome.
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = Audio19391.this;
        boolean restore;

        // Fetched before onStart registers any receiver with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev27966.app202621.R.string.Audio19391_activity_title);

        // Add play controls to toolbar
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The toolbar ViewStub is replaced by the music controls; View.NO_ID lets the inflated
        // view keep its layout's own root id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up control buttons
        if (playButton == null) {
            // Every control button reports to onClick on this activity.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // Set up support for RecyclerView for list of tracks
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout manager must exist before refreshPlaylistAdapter or restoreListPosition runs
        // later in this method.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means no label has been chosen yet, so the default comes from AppNames.
        if (appLabelId == -1) {
            appLabelId = AppNames.getDefaultId(this);
        }

        // Restore dialog and track info state from saved instance
        if (savedInstanceState != null) {
            // restore becomes true when the info dialog was showing or a lookup was in progress;
            // either one makes the saved playlist load with a maximum age of 0 below.
            restore = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restore;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Restoring pendingTrack lets a later onPrepareDialog for dialog 3 start a new lookup
            // task.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restore = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is restored immediately; player state replaces it once the player
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Refresh-menu state is restored, so a refresh still running keeps its spinner after
            // recreation.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restore = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent names no row to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Set up recyclerView
        if (Audio19391_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) { // Just started
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio19391_track_types,
                                R.array.Audio19391_track_files);
            }
            if (Audio19391_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio19391_track_types,
                            R.array.Audio19391_track_files);
            // Expandable lists come from the manager's saved file, with a maximum age of one day
            // on a fresh start and 0 when restoring.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restore ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Start with the default sequence from the resources
                Playlist.Builder builder = new Playlist.Builder(Audio19391.this);
                // Non-expandable lists are built directly from the four resource arrays and shown
                // at once, with modes from getShuffleMode and getRepeatMode.
                builder.key = "Audio19391/playlist_7";
                builder = builder.fromResources(Audio19391.this, R.array.Audio19391_track_files,
                        R.array.Audio19391_track_titles,
                        R.array.Audio19391_track_descriptions,
                        R.array.Audio19391_track_types);
                builder.creationMode = Playlist.CreationMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme-based colours apply until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and the player reference dropped; unbinding has already
        // happened in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys mirror those read in onCreate. The pending track is written only while a lookup
        // is in progress.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // TrackInfoScrollY is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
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

    /**
     * Get repeat mode
     *
     * Check preference first, then either get repeat mode from playlist or audio service
     *
     * @return RepeatMode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Preferences come first, and loadRepeatPref returns a value whenever the preferences
        // exist, defaulting to OFF; the playlist and player are consulted only when they do not
        // exist.
        Playlist.RepeatMode repeatMode = loadRepeatPref();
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
     * Get shuffle mode
     *
     * Check preference first, then either get shuffle mode from playlist or audio service
     *
     * @return ShuffleMode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // As in getRepeatMode, the stored preference, or SEQUENTIAL when none is stored, wins
        // whenever the preferences exist.
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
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
     * Load saved state of repeat button
     *
     * @return RepeatMode from preferences, null if no preferences
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Defaults to OFF when nothing is stored. setRepeatMode writes enum names for valueOf
            // to parse back, and a stored string naming no mode makes valueOf throw.
            String mode= prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        return repeatMode;
    }

    /**
     * Load saved state of shuffle button
     *
     * @return ShuffleMode from preferences, null if no preferences
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Defaults to SEQUENTIAL when nothing is stored; setShuffleMode writes the enum name
            // that valueOf parses here.
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        return shuffleMode;
    }

    /**
     * Refresh the list after the playlist changes
     */
    private void refreshPlaylistAdapter() {

        // Nothing can be shown before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as context and both listeners;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            // Assign RecyclerView the adapter that will manage the data
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_audio19391);
            recyclerView.setAdapter(adapter);
        } else { // Just update track data
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll back to former list position, not necessarily beginning
        restoreListPosition();

        // Auto-play waits for both a playlist and a player; without a player, the request stays
        // for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playing = playlist.matches(audioService.getPlaylist());
                // The requested row is played only if the player is stopped, or paused on a
                // different playlist. While it plays anything, or is paused on this playlist, the
                // request is dropped unplayed. Either way autoPlayTrack is reset.
                if (!(audioService.isStopped() ||
                        audioService.isPaused() && !playing)) { // Paused, but not same playlist
                } else {
                    playPlaylistItem(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playing = playlist.matches(audioService.getPlaylist());
                if (!(audioService.isStopped() ||
                        audioService.isPaused() && !playing)) { // Paused, but not same playlist
                } else {
                    playPlaylistItem(0);
                }
            } else {
                // No request is pending, so the method returns before touching autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Save player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);
        // Bound with BIND_AUTO_CREATE, so the player service is created if needed;
        // onServiceConnected completes the setup.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // Bind to the service
            Intent playIntent = new Intent("com.mivorio.dev27966.app202621.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev27966.app202621.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered here and removed in onStop, so broadcasts reach this screen
        // only while it is started.
        if (audioServiceReceiver == null) {
            IntentFilter filter = getAudioIntentFilter();
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET_ACTION);
            filter.addAction(RINGTONE_ERROR_ACTION);
            filter.addCategory(CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = getPlaylistLoadingIntentFilter();
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a first start this runs before the player connects, so the controls show their reset
        // state until onServiceConnected refreshes them.
        updatePlayerUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll row and player state each time the screen is paused.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the platform asks for state to carry across a configuration change; onPause
        // sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved whenever the screen stops, unless the manager is already
        // saving.
        if (playlistExpandable && !Audio19391_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The cache sync task is cancelled so it does not outlive the screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            // unbindService is required whenever bindService was called, even if the connection
            // never arrived.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clear views so that they're looked up again when needed
        titleView = null;
        // Cached views are dropped so the next start looks them up again; clearing seekBar also
        // ends the progressUpdater chain.
        seekBar = null;
        // The spinner is stopped because the receiver that would end it has just been removed.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Whether the cached file exists in the file system
     *
     * @param fileName Name of the cached file
     * @return true if the file exists
     */
    private boolean isCachedFileAvailable(String fileName) {
        // False while the cache service is unbound or the name is empty; otherwise checks whether
        // the file exists at the path the cache service reports.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * AsyncTask class for bringing the cache index up to date with the playlist
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it.
         */
        Audio19391 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Returns whether any cache entry changed, so onPostExecute redraws only when needed.
            boolean haveNewInfo = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            } else {
                boolean cacheFiles = CachePrefs.verifyCachedFiles();
                boolean queueUpFiles = CachePrefs.deferredDownloadsEnabled();
                // With no player, only availability is reconciled with the files on disk.
                if (activity.audioService == null) { // Service not running
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem currentItem = activity.playlist.getItem(i);
                        if (currentItem != null) {
                            String streamUrl = currentItem.url;
                            if (activity.audioCacheService.hasItem(streamUrl)) {
                                CacheItem trackInfo = activity.audioCacheService.getCacheItem(streamUrl);
                                // An available entry keeps that status only when file checking is
                                // on and its file exists; otherwise it is marked unavailable.
                                if (trackInfo.available) {
                                    if (cacheFiles && activity.isCachedFileAvailable(trackInfo.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemAvailable(streamUrl, false);
                                } else {
                                    // Unavailable entries are examined only in the DOWNLOADED
                                    // state: a present file makes them available again, and a
                                    // missing one resets them to NONE.
                                    if (trackInfo.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheFiles && activity.isCachedFileAvailable(trackInfo.fileName)) {
                                        activity.audioCacheService.setItemAvailable(streamUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(streamUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                haveNewInfo = true;
                            }
                        }
                    }
                } else {
                    // Check playlist against last status of all items in cache
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the player holds a different playlist, each row is compared against
                    // AudioItem.empty(), so no row counts as the current track.
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem currentItem = activity.playlist.getItem(i);
                        if (currentItem != null) {
                            String streamUrl = currentItem.url;
                            boolean sameTrack = currentItem.sameAs(playingItem);
                            if (activity.audioCacheService.hasItem(streamUrl)) {
                                CacheItem trackInfo = activity.audioCacheService.getCacheItem(streamUrl);
                                if (trackInfo.available) {
                                    // Same availability check as in the branch above, recording
                                    // each change.
                                    if (!(cacheFiles && activity.isCachedFileAvailable(trackInfo.fileName))) {
                                        activity.audioCacheService.setItemAvailable(streamUrl, false);
                                        haveNewInfo = true;
                                    }
                                } else if (trackInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheFiles && activity.isCachedFileAvailable(trackInfo.fileName)) {
                                        activity.audioCacheService.setItemAvailable(streamUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(streamUrl, CacheItem.CacheState.NONE);
                                    }
                                    haveNewInfo = true;
                                }
                                CacheItem.CacheState state = trackInfo.state;
                                // With deferred downloads enabled, queued entries are requested
                                // again when the row is downloadable and not a live stream.
                                if (queueUpFiles && state == CacheItem.CacheState.QUEUED) {
                                    // Make sure playlist has viable download option
                                    if (currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(currentItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameTrack)) {
                                    // This cache item is no longer playing or streaming
                                    activity.audioCacheService.setItemStatus(streamUrl, CacheItem.CacheState.STOPPED);
                                    // A row marked playing or streaming that is not the player's
                                    // current track is set to STOPPED.
                                    haveNewInfo = true;
                                }
                            }
                            // The player's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player; a stopped player leaves the entry as it is.
                            if (samePlaylist && sameTrack) {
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
                                activity.audioCacheService.setItemStatus(streamUrl, newState);
                                haveNewInfo = true;
                            }
                        }
                    }
                }
            }
            return haveNewInfo;
        }

        @Override
        protected void onCancelled() {
            // Do nothing
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds.
            boolean haveNewInfo = (Boolean)result;
            // Skipped after cancellation, when nothing changed, or once the list view is gone.
            if (!isCancelled() && haveNewInfo && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed on return: an EXPANDED status rebuilds the
        // list, a SAVED status reloads the file, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio19391_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS); // Only reload if more than 24 hours old
            }
        }
    }


    @Override
    public void onItemContextMenu(ContextMenu menu, int itemIndex) {
        // Each entry encodes its action in the group id and the row index in the item id;
        // onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem currentItem = playlist.getItem(itemIndex);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                // Group 6 opens the track-info lookup and is offered only when the row has an
                // item.
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item){
        // The item id carries the row index; -1 marks an entry that is not a row action.
        int itemIndex = item.getItemId();
        // Check that this is not an option item
        if (itemIndex != -1) {
            Intent intent = null;
            switch(item.getGroupId()){
                // Groups 1 and 2 equal RingtoneManager.TYPE_RINGTONE and TYPE_NOTIFICATION. Alarm
                // uses the literal 3 because TYPE_ALARM is 4, which is the share group here.
                case RingtoneManager.TYPE_RINGTONE:
                    if (ringtoneEnabled) {
                        // Write-settings permission is settled first; setAsSound then handles the
                        // storage permission.
                        if (canWriteSettings()) {
                            setAsSound(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsSound(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                case 3: // Alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsSound(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                // Shares the text that buildNowPlayingText builds for this one row.
                case 4: // Share
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(itemIndex);
                            if (currentItem != null) {
                                String nowPlaying = buildNowPlayingText(currentItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppNames.getName(this, appLabelId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, com.mivorio.dev27966.app202621.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio19391.this, com.mivorio.dev27966.app202621.R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null) {
                            // The lookup starts when dialog 3 is prepared, and pendingTrack tells
                            // it which row to fetch.
                            pendingTrack = currentItem;
                            showDialog(3); // Get track info task and display info
                        }
                    }
                    break;
                // Download and play: a play intent for this row is wrapped in a PendingIntent and
                // handed to the cache service together with the download.
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own IdGenerator request code, so it does
                            // not match and replace an earlier PendingIntent built from an equal
                            // intent.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = currentItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev27966.app202621.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev27966.app202621.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.mivorio.dev27966.app202621.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev27966.app202621.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev27966.app202621.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio19391_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev27966.app202621.extra.TITLE", title);
                            }
                            // A pending load intent for the saved playlist travels inside the play
                            // intent, together with the playlist id and the manager's action
                            // prefix.
                            Intent loadIntent = Audio19391_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.mivorio.dev27966.app202621.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise
                                // AudioCacheService is started with a DOWNLOAD intent carrying the
                                // same pending play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(currentItem.url, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev27966.app202621.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev27966.app202621.extra.FROM_URI", currentItem.url);
                                    downloadIntent.putExtra("com.mivorio.dev27966.app202621.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev27966.app202621.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio19391.this,
                                        com.mivorio.dev27966.app202621.R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // Download
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                            // Download only; when it goes through the intent, auto-play is turned
                            // off.
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev27966.app202621.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev27966.app202621.extra.FROM_URI", currentItem.url);
                                intent.putExtra("com.mivorio.dev27966.app202621.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(currentItem.url);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs a bound cache service; otherwise nothing happens.
                case 13: // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem statusItem = playlist.getItem(itemIndex);
                        if (statusItem != null) {
                            audioCacheService.cancelDownload(statusItem.url);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15: // Play
                    playPlaylistItem(itemIndex);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause
                    // Pause and stop act only when the row is the current track of the playlist
                    // the player holds.
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playlistOffset = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playlistOffset = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                case 18: // Reset listen time
                    if (audioService != null && playlist != null) {
                        boolean update = false;
                        // For the current row, the player seeks to 0 and the stored progress is
                        // cleared. For any other row, only the stored progress is cleared, which
                        // needs the cache service. The list redraws only when something changed.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.playlistOffset = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemKey(itemIndex), 0);
                            }
                            update = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(itemIndex), 0);
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // Delete
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null) {
                            // Delete goes directly to a bound cache service, or through a DELETE
                            // intent otherwise.
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev27966.app202621.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev27966.app202621.extra.FROM_URI", currentItem.url);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(currentItem.url);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the superclass; handled groups return true.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }
}
