/*
 * Runs a track-list screen with a playback control bar. The playlist is either built straight from
 * resource arrays or obtained from Audio19390_PlaylistManager, which is driven by startService
 * intents and answers with local broadcasts that PlaylistManagerReceiver stores in the playlist
 * field and hands to AudioService. Playback goes through AudioService, bound in onStart and
 * unbound in onStop. Its state broadcasts drive the seek bar, title, play and pause buttons and
 * blinking time through AudioServiceReceiver, while progressRunnable polls the position once a
 * second during playback. Shuffle and repeat modes live in a named preferences file and are copied
 * into both the activity's and the service's playlist. Each row's context menu carries the action
 * in the group id and the track index in the item id, which onContextItemSelected uses to set
 * sounds after permission checks, share, show track info through two managed dialogs, or control
 * downloads.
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
 * Acts as the click listener for every control-bar button, the adapter's item-click target through
 * playTrack, and the adapter's context-menu builder through onItemContextMenu. The adapter is
 * built in refreshList with this activity passed as all three listeners.
 */
public class Audio19390 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * The ids are passed to showDialog, and the framework hands them back to onCreateDialog and
     * onPrepareDialog. removeDialog with the same id discards the cached dialog, so the next
     * showDialog builds it again.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_IN_PROGRESS = 3;
    // Request code for the system screen that grants the write settings permission
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable calls
     * it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set from onToolbarSwatchReady and used as the background of the music controls layout. It
     * keeps its previous value when the swatch reports -1.
     */
    private int toolbarColor;
    /**
     * Mirrors whatever setTrackTitle last showed, even before the title view is found. It is saved
     * under "StatusText" and compared with R.string.no_track to decide whether a real title is on
     * screen.
     */
    private String statusText;
    // Audio service for playback across activities
    private AudioService audioService;
    /**
     * Null means not registered. onStart registers each receiver only while its field is null, and
     * onStop unregisters it and sets the field back to null, so a start/stop pair never registers
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    // Service for audio caching
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Any running instance is cancelled with interruption and dropped in onStop.
     */
    private CacheTask cacheTask;
    /**
     * Inflated once per creation of the track info dialog. onPrepareDialog fills its sections, and
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info description. It is captured in onSaveInstanceState, restored
     * in onCreate, applied after layout in onPrepareDialog, and reset to 0 whenever fresh info is
     * shown.
     */
    int trackInfoScrollY;
    // Values shown in the track info dialog (kept so the dialog can be restored)
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Item whose track info is being fetched
    AudioItem pendingItem;
    // Task fetching the track info in the background
    LoadTask infoTask;
    /**
     * Volatile, so a write on one thread is seen by later reads on any other. It is the value
     * hasChangedHtml compares a stream url against, and it is carried across recreation under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource lists need the manager. It decides
     * between loading through the manager and building directly in onCreate, and whether onStop
     * saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When set and no explicit autoPlayTrack is waiting, the next refreshList or service
     * connection starts the first track once and clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    // List of tracks
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu removes
     * it. startRefreshSpinner uses null to defer the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request made before the menu existed. onCreateOptionsMenu honours it, and it is
     * saved across recreation under "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and survives recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should display content. onPrepareDialog fills the dialog
     * only when it is set, and onCreate loads the playlist with a max age of 0 when it was saved
     * as true.
     */
    boolean showingTrackInfo;
    /**
     * This reference can be swapped for the service's own instance on connection, or for the
     * manager's loaded playlist on a broadcast. Code holding an older reference may then see a
     * different object.
     */
    private Playlist playlist;
    private CacheControl cacheHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppNames.getDefaultId. It names the app in
     * share text when no track text is available.
     */
    int appLabelId = -1;
    // Pending permission-required action: request code and track it applies to
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences every time the activity starts.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast toast = null;
    /**
     * Both colours keep this starting value until applyToolbarColors replaces them. The shuffle
     * and repeat indicators tint with them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is set before bindService, so onStart does not bind a second time while a
     * connection is pending. onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the menu entries added in onItemContextMenu and the handling of the
     * matching groups in onContextItemSelected.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Inverted on every blinker tick. A tick that sees true shows the time and a tick that sees
     * false hides it, so two ticks make one full blink.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity. Dialog changes requested from task
     * callbacks are posted through it.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    // Autoplay if track index is valid (>=0)
    private int autoPlayTrack = -1;
    /**
     * Binding results are handled here. Connection adopts or seeds the service's playlist, fires
     * any pending autoplay once, and syncs the indicators; disconnection only clears the bound
     * flag.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service. Every later use of audioService in
            // this method is null-checked, so a null result just skips that work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlist handover below, so the controls first
            // reflect whatever the service was already doing.
            updatePlayerUi();
            // A service paused on this playlist shows the blinking time straight away, the same as
            // a Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist theirPlaylist = audioService.getPlaylist();
                // The service has nothing queued, so it gets this activity's playlist from offset
                // 0 with its own autoplay off, and only the explicit autoplay checks below can
                // start playback.
                if (theirPlaylist == null || theirPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(theirPlaylist)) {
                    playlist = theirPlaylist;
                    audioService.playlistOffset = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(theirPlaylist);
                    }
                }
                // A track index from the launching intent wins over the generic first-track
                // autoplay. Both are cleared here, so each request fires at most once.
                if (autoPlayTrack >= 0) {
                    playPlaylistItem(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playPlaylistItem(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn after connecting because getShuffleMode and getRepeatMode can
            // fall back to the service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Once connected, the cache service is pointed at the shared cache file name, and
     * mergeAndDeleteFile is called with this activity's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio19390_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache handle is dropped with the connection, so it never outlives the bound
            // service.
            cacheHandle = null;
        }

    };
    // Toggles the visibility of the current time view
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Re-posts itself through the seek bar every 1000 ms for as long as the service reports
     * playing. The first pause or stop ends the chain, and updatePlayerUi or a Playing state
     * starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        // Position -1 means unknown. SeekBar clamps progress below its minimum, so
                        // the bar sits at the start while the text shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // keep going only while still playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio19390.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. A title "Song" with artist "A" and year "1999" gives
     * "Song (A, 1999)"; album "B" and year only gives "Song (B, 1999)"; year only gives "Song
     * (1999)". A shareable url is appended after a space. With no title the url alone is used, and
     * the result is always passed through R.string.listening_to.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one of artist, album or year is
                // non-empty, so a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            text = text + year;
                        }
                    } else {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    title = text + ")";
                }
                description = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    description = item.url;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Reads the stored enum name, with SEQUENTIAL as the default. Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a ShuffleMode name. It returns null only
     * when getPrefs returns null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * The preference wins. The playlist's field, then the service's mode, then SEQUENTIAL are used
     * only when loadShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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
     * Same scheme as loadShuffleMode, under "REPEAT_MODE" with OFF as the default. An unknown
     * stored name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Preference first, falling back to the playlist, then the service, then OFF only when
     * loadRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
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
     * Uses the activity's own getPreferences file rather than getPrefs. It scrolls to the saved
     * "listIndex", or to 0 when nothing was saved.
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
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully on screen, for
     * example with an empty list, so 0 is stored instead. The playlist's player state and current
     * track go into the same file.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously. The position is therefore on disk before
                    // expandPlaylist or onPause continue.
                    editor.commit();
                }
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Only when this is true do service broadcasts, prev and next, seeking and pause display apply
     * to this screen. Either object being null makes it false.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so only newer
     * systems need Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    /**
     * A missing TelephonyManager counts as having a radio. Only a reported phone type of
     * PHONE_TYPE_NONE makes this false, which hides and blocks the ringtone option.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Resolves the name against the cache service's directory. A null or empty name, or no bound
     * cache service, gives false without touching the file system.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour. ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS to the plain icon, both in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newRepeatMode) {
        ImageView repeat = ((ImageView) findViewById(R.id.indicator_repeat));
        if (repeat != null) {
            switch (newRepeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the icon, and stores the
     * name under "REPEAT_MODE", so loadRepeatMode returns it from now on. Menu callers pass null
     * to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIndicator(newRepeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and grey it out. SHUFFLE only retints and keeps
     * whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newShuffleMode) {
        ImageButton shuffle = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (shuffle != null) {
            switch (newShuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates both playlists, redraws the indicator and persists the mode under "PLAYLIST_MODE".
     * The toast appears only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            // Only switching on reorders the list. Returning to SEQUENTIAL just changes the field
            // and leaves the current order as it is.
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist theirPlaylist = audioService.getPlaylist();
            if (theirPlaylist != null) {
                theirPlaylist.shuffleMode = newShuffleMode;
                // the service's playlist is reshuffled only if its contents differ from ours
                if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !theirPlaylist.hasSameOrder(playlist))) {
                    theirPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newShuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The same click listener is given for both buttons and tells them apart by the which
     * argument. Back or a touch outside reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        Context context = Audio19390.this;
        android.support.v7.app.AlertDialog alert = new android.support.v7.app.AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when the service is playing and
     * the playlist it plays matches this one.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean displayAsPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(displayAsPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(displayAsPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A null html gives false. A null lastBadHtml makes any non-null html count as changed,
     * because equals(null) is false.
     */
    private boolean hasChangedHtml(String html) {
        // true if the given html differs from the last bad html
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * statusText is updated even when the view cannot be found yet, so the text still survives
     * recreation and comparisons against no_track.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Shows the current playlist, creating the adapter on first use and otherwise swapping its
     * playlist, then restores the scroll position. Pending autoplay fires only once both the
     * playlist and the service exist.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {

            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio19390));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // handle auto-play whether the playlist was already loaded or not
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrent = playlist.matches(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist, so a track already playing or paused here is not restarted.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingCurrent)) {
                    playPlaylistItem(autoPlayTrack);
                }
                // The requested index is used up even when playback was not started, so a later
                // refresh does not trigger it again.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // Nothing was requested, so the pending-flag reset below is skipped.
                    return;
                }
                boolean playingCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingCurrent)) {
                    playPlaylistItem(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Asks the manager to expand the playlist from the resource arrays and save the result to the
     * JSON file. The skeleton playlist is stored through the static setter before startService,
     * carrying the key, modes and class name. The spinner started here stops on PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.mivorio.dev27966.app202621.Audio19390.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio19390_PlaylistManager.class);
        // initial playlist so the manager knows the current modes and id
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio19390/playlist_4";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();
        Audio19390_PlaylistManager.setLoadedPlaylist(builder.build());
        loadIntent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.FILES_RES_ID", R.array.Audio19390_track_files);
        loadIntent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio19390_track_titles);
        loadIntent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio19390_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio19390_track_types);
        loadIntent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.FILENAME", "Audio19390_playlist.json");
        loadIntent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);

        startRefreshSpinner();
    }

    private void setCurrentTimeText(String curTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(curTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * The seek bar is looked up again on every call, since onStop clears it. Without a service
     * playing this playlist, everything resets and the method returns early. Otherwise it is
     * filled from the service's duration, position and title, and the progress chain starts while
     * playing.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                // all controls are disabled
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                startBlink();

                // Rows are redrawn as well, so no row keeps showing a playing state after the
                // service moved to another playlist.
                RecyclerView.Adapter playlistAdapter = recycler.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text is applied only when no title is known yet, or
                // the title is still "no track". A null titleView also forces it, which is why
                // playPlaylistItem clears that field.
                if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int curTime = audioService.getCurrentPosition();
                // A value of -1 from getCurrentPosition or getDuration means unknown and is shown as
                // 0:00.
                if (curTime != -1) {
                    seekBar.setProgress(curTime);
                    setCurrentTimeText(TimeFormat.format(curTime));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    setTotalTimeText(TimeFormat.format(totalTime));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only drags by the user are acted on. Programmatic setProgress calls from the
            // progress chain and broadcasts pass fromUser as false and do not seek.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        // update even if not actively playing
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
     * Always yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException;
     * the callers only pass the three constants handled here.
     */
    private String getSoundTypeName(int type) {
        int typeResId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(typeResId);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, the device has a radio. Each failure shows its
     * own toast. Otherwise SetRingtoneService receives the item, the playlist's audio folder and
     * the type.
     */
    private void setItemAsSound(int itemIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev27966.app202621.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev27966.app202621.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                intent.putExtra("com.mivorio.dev27966.app202621.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty strings are ignored. The single Toast is created with empty text on first use
     * and afterwards only has its text replaced.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    /**
     * The pending type and index are kept so onActivityResult can resume the request after the
     * user returns from the settings screen. Declining or cancelling clears them.
     */
    private void requestSettingsWithPermission(int permissionType, int trackIndex) {
        // explains the need for the write settings permission and sends the user to the system screen that grants it
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        String confirmMsg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(confirmMsg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this app's package, so the system opens the
                        // write-settings toggle for this app directly.
                        permissionIntent.setData(Uri.parse("package:com.mivorio.dev27966.app202621"));
                        startActivityForResult(permissionIntent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The permission type doubles as the request code, so onRequestPermissionsResult can switch on
     * the same values 1, 2 and 3. When storage permission is already granted, the sound is set at
     * once and the pending values are cleared.
     */
    private void requestSoundWithPermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String confirmMsg = getString(R.string.file_save_permission_request);
                showConfirmDialog(confirmMsg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio19390.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // result arrives in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
            // Without the permission the sound is set later from onRequestPermissionsResult, or
            // not at all. The pending values stay set for that callback unless the user declines
            // the rationale dialog.
            return;
        }
        // Permission has already been granted
        switch (permissionType) {
            case 1:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Reset pending request params
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * A value of -1 means no colour was given, so the active colour is taken from the toolbar
     * theme's text colour; if that theme attribute is missing, the previous colour stays. The
     * inactive colour starts equal to the active one and becomes the theme's disabled variant when
     * a toolbar theme exists.
     */
    private void applyToolbarColors(int activeColor) {
        if (activeColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarTheme));
                this.activeColor = activeColor;
            }
        } else {
            this.activeColor = activeColor;
        }
        inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getDisabledColor(ThemeUtils.getTheme(this, toolbarTheme), this.activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView curTrackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (curTrackTitleTextView != null) {
            curTrackTitleTextView.setTextColor(this.activeColor);
        }
        TextView curTimeTextView = (TextView) findViewById(R.id.time_current);
        if (curTimeTextView != null) {
            curTimeTextView.setTextColor(this.activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start in the inactive colour here. updateShuffleIndicator and
        // updateRepeatIndicator retint them to the active colour for an enabled mode.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.activeColor);
        }
    }

    /**
     * A named file, so the stored modes are read and written under the same name every time,
     * unlike the per-activity file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev27966.app202621.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The current playlist is published through the manager's static setter before the SAVE intent
     * starts, since the intent carries only the target file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev27966.app202621.Audio19390.PlaylistManager.action.SAVE", null, this,
                Audio19390_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.FILENAME", "Audio19390_playlist.json");
        Audio19390_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Ends the blinking once the time view has been found, and leaves the view visible.
     */
    private void startBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the local index and takes the item from the adapter, so nothing happens without an
     * adapter, an item at that index, or a service. The service gets this playlist and a play
     * intent for the index. The title view is cleared, so the next updatePlayerUi replaces the
     * title.
     */
    private void playPlaylistItem(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = playlistAdapter != null
                ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistOffset = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev27966.app202621.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // Starting the service does not bind it. When not yet bound, the play intent itself is
            // used for bindService; the connection callback then refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * maxAge is in milliseconds. The manager uses it when answering with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the receiver expands the playlist on the latter.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev27966.app202621.Audio19390.PlaylistManager.action.LOAD", null,
                Audio19390.this, Audio19390_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.FILENAME", "Audio19390_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    // Hands the given playlist to the service, carrying over the current track and playback state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already holds a playlist, the current track and player state are
        // carried into the new one. If the service's playlist neither is the same as the
        // activity's current one nor matches the new one, the method returns before the handover.
        // A service without a playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist theirPlaylist = audioService.getPlaylist();
            if (theirPlaylist != null) {
                Playlist.beginSync();
                if (!theirPlaylist.sameAs(playlist)) {
                    if (!theirPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the service's
                    // current item. Otherwise the new playlist is searched for that item, then for
                    // its url; for example, a track moved from index 3 to 5 is found at 5.
                    int index = theirPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(theirPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a playlist, including when
                // the two playlists are the same object.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistOffset = 0;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio19390_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A muted colour of -1 leaves the controls' background alone. The text colour is always passed
     * on, so -1 there makes applyToolbarColors derive colours from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int bgTextColor) {
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(bgTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio19390_activity_title);

        // The stub is replaced by the music controls layout. With the inflated id set to NO_ID,
        // the inflated root keeps the id from its own layout. The buttons looked up below exist
        // only after this inflation.
        ViewStub stub = ((ViewStub) findViewById(R.id.music_controls));
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }

        }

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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in many later methods, so the layout
        // must contain it.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppNames.getDefaultId(this);
        }

        // True when the dialog was showing or a lookup was pending at save time. The playlist then
        // loads with a max age of 0 instead of one day.
        boolean receivedTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            receivedTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                receivedTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown right away, before the service connects and possibly
            // replaces it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded through it and a plain one is
        // built directly from the resource arrays. When the manager is already busy, for example
        // after a rotation, only the flags are recomputed on a fresh start and its result is
        // awaited by broadcast.
        if (!Audio19390_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio19390_track_types, R.array.Audio19390_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                loadPlaylist((showingTrackInfo || receivedTrackInfo) ? 0 : (24 * 60 * 60 * 1000));
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio19390/playlist_4";
                builder = builder.fromResources(this, R.array.Audio19390_track_files, R.array.Audio19390_track_titles, R.array.Audio19390_track_descriptions, R.array.Audio19390_track_types);
                builder.creationMode = Playlist.CreationMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = this.getClass().getName();
                // Built in one step, so refreshList can show it and consume any autoplay request
                // without waiting for a broadcast.
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio19390_track_types, R.array.Audio19390_track_files);
                needRefreshAction = playlistExpandable;
            }
            // refresh happening, so show hint of same
            if (Audio19390_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show any needed banner ad
        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors take colours from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    /**
     * Play hands the service this playlist and asks it to play the current index, or 0 without a
     * playlist. Play, pause and stop do nothing until the service is connected. Prev and next go
     * to the service only while it plays this playlist; otherwise they move the local index and
     * redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistOffset = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev27966.app202621.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev27966.app202621.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter playlistAdapter = recycler.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio19390.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter playlistAdapter = recycler.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio19390.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
            // Any mode other than SEQUENTIAL counts as on, so the toggle switches back to
            // SEQUENTIAL.
            if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // cycles off -> one track -> all tracks -> off
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            switch (currentRepeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The info task is cancelled with interruption, and the pending item and service references
     * are dropped before the framework tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public final void playTrack(int position) {
        // Negative positions from the adapter are ignored.
        if (position < 0) {
            return;
        }
        playPlaylistItem(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The framework calls this once per id and caches the result until removeDialog;
     * onPrepareDialog runs on every showDialog and fills the content. The info dialog's OK and
     * cancel both clear showingTrackInfo. Cancelling progress stops the task and discards the
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                android.support.v7.app.AlertDialog alert = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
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
                        })
                        .create();
                dialog = alert;
            }
            break;
            case DIALOG_IN_PROGRESS: {
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // stop the pending task if the user cancels
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            // Removed only when a task was running, so the cached progress dialog
                            // is discarded and the next showDialog builds it afresh.
                            removeDialog(DIALOG_IN_PROGRESS);
                        }
                    }

                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, each of the five sections is shown only when its text is non-empty, and
     * the title falls back to track_has_no_title. For the progress dialog, a lookup for
     * pendingItem is started here, chosen by the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Content is filled only while showingTrackInfo is set. showTrackInfo sets that
                // flag before calling showDialog, so the order there matters.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeadingTextView = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingTextView != null) {
                            artistHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingTextView != null) {
                            artistHeadingTextView.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingTextView = trackInfoView
                            .findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingTextView != null) {
                            albumHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingTextView != null) {
                            albumHeadingTextView.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingTextView != null) {
                            yearHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingTextView != null) {
                            yearHeadingTextView.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingTextView = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingTextView != null) {
                            shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingTextView != null) {
                            shoutcastHeadingTextView.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingTextView = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView
                            .findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingTextView != null) {
                            descriptionHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // restore the scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // post in order to run after dialog has been laid out
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingTextView != null) {
                            descriptionHeadingTextView.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }

                    // Returning skips the break below; nothing else in this method applies to the
                    // filled info dialog.
                    return;
                }
                break;
            case DIALOG_IN_PROGRESS: {
                // start fetching the metadata for the pending item
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose url matches lastBadHtml skips the remote query and
                        // shows the item without listener stats.
                        if (hasChangedHtml(item.url)) {
                            pendingItem = item;
                            LoadTask.Listener listener = new LoadTask.Listener() {
                                @Override
                                public void onLoadTaskCompleted(LoadTask.Reason reason, Object result) {
                                    // Any result that is not ListenerStats, including null,
                                    // becomes ListenerStats.none(), so fillTrackInfo omits the
                                    // status block.
                                    onStreamMetadataLoaded(item, result instanceof ListenerStats ? (ListenerStats) result : ListenerStats.none());
                                }

                                public void onStreamMetadataLoaded(AudioItem loadedItem, ListenerStats result) {
                                    showTrackInfo(loadedItem, result);
                                }
                            };
                            RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.url});
                            return;
                        }
                        showTrackInfo(item, ListenerStats.none());
                        return;
                    }
                    pendingItem = item;
                    LoadTask.Listener listener = new LoadTask.Listener() {

                        @Override
                        public void onLoadTaskCompleted(LoadTask.Reason reason, Object result) {
                            onUrlMetadataLoaded(item, result instanceof ListenerStats ? (ListenerStats) result : ListenerStats.none());
                        }

                        public void onUrlMetadataLoaded(AudioItem loadedItem, ListenerStats result) {
                            showTrackInfo(loadedItem, result);
                        }

                    };
                    // Asset items are opened from the APK's assets. Items that are not assets, and
                    // any that fall through, use the url-based task below.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String filename = item.url;
                            String folder = playlist != null ? playlist.audioFolder : null;
                            // A folder of "audio" and a url of "a.mp3" open "audio/a.mp3". A null
                            // or empty folder leaves the url unchanged.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            // openFd throws IOException for a missing asset or one stored
                            // compressed, which leads to the fallback below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            return;
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (mainHandler != null) {
                                // The failure still ends with the info dialog, showing the item's
                                // own fields without listener stats.
                                mainHandler.post(new Runnable() {

                                    public void run() {
                                        removeDialog(DIALOG_IN_PROGRESS);
                                        showTrackInfo(item, ListenerStats.none());
                                    }

                                });
                            }
                            return;
                        }
                    }
                    LocalTrackInfoTask urlTask = new LocalTrackInfoTask(listener);
                    infoTask = urlTask;
                    urlTask.execute(new String[]{item.url});
                    return;
                }
                // nothing to fetch, so remove the progress dialog
                if (mainHandler != null) {
                    // Posted, so the removal runs after onPrepareDialog has returned rather than
                    // while the dialog is still being prepared.
                    mainHandler.post(new Runnable() {

                        public void run() {
                            removeDialog(DIALOG_IN_PROGRESS);
                        }

                    });
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Fills the fields onPrepareDialog reads. Artist, album and year are set empty, so their
     * sections stay hidden. A result other than ListenerStats.none() adds the station description
     * below the title after a blank line. It also adds a five-line status block: online or
     * offline, current and total listeners, peak listeners, maximum listeners, and bitrate.
     */
    private void fillTrackInfo(AudioItem item, ListenerStats result) {
        String shoutcast;
        // Compared by reference with ListenerStats.none().
        if (result != null && result != ListenerStats.none()) {
            String eol = System.getProperty("line.separator");
            // With a song title of "Tune" and a track title of "Radio", the title becomes "Radio",
            // two line separators, then "Tune". An empty song title leaves just the track title.
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + eol + eol + result.getSongTitle() : item.title;
            // Online is any non-zero value. The current-listeners string takes two arguments,
            // current and unique listeners; the others take one each.
            shoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                    + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners) + eol
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + eol
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + eol
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the item itself, whatever the lookup returned.
        trackInfoDescription = item.description;
    }

    /** A lookup's result, shown as listener stats. */
    void showTrackInfo(AudioItem item, LoadResult result) {
        showTrackInfo(item, result.stats());
    }

    /** Forgets the finished lookup. */
    void clearTrackInfo() {
        infoTask = null;
        pendingItem = null;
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
     * The task and pending item are cleared at once, so a cancel in the meantime finds nothing to
     * stop. The dialog work is posted to mainHandler because the callers include task listeners.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats result) {
        // replaces the progress dialog with the track info dialog
        infoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {

                public void run() {
                    removeDialog(DIALOG_IN_PROGRESS);
                    fillTrackInfo(item, result);
                    // A new result opens at the top. Only a restored dialog uses the saved scroll
                    // offset.
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, or onPrepareDialog would leave the cached
                    // info view unfilled.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasChangedHtml(item.url);
                }

            });
        }
    }

    /**
     * The group id encodes the action and the item id carries the row position, which is how
     * onContextItemSelected recovers both. The track-info entry is offered only when the row has
     * an item; the other entries depend only on the allow flags and the radio check.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // no ringtones on devices without a phone radio
            if (allowRingtone && hasCellularRadio()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Item id -1 cannot be a row position from this menu, so the selection is left to the
        // superclass.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 1:
                // ringtone
                if (allowRingtone) {
                    // The write-settings check comes first, then requestSoundWithPermission
                    // handles storage permission, so a sound is set only after both steps succeed.
                    if (canWriteSettings()) {
                        requestSoundWithPermission(1, trackIndex);
                    } else {
                        requestSettingsWithPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                // notification sound
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        requestSoundWithPermission(2, trackIndex);
                    } else {
                        requestSettingsWithPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                // alarm sound
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        requestSoundWithPermission(3, trackIndex);
                    } else {
                        requestSettingsWithPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                // share
                if (allowShare) {
                    Intent msgIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String attributions = describeItem(item);
                            // A fallback that names the app when the track description is empty.
                            if (attributions.length() == 0) {
                                attributions = getString(R.string.listening_to,
                                        AppNames.getName(this, appLabelId));
                            }
                            msgIntent = new Intent(Intent.ACTION_SEND);
                            msgIntent.setType("text/plain");
                            msgIntent.putExtra(Intent.EXTRA_TEXT, attributions);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (msgIntent != null) {
                        startActivity(msgIntent);
                    }
                }
                break;
            case 6: {
                // track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // pendingItem must be set before showDialog, since onPrepareDialog reads
                        // it to start the lookup.
                        pendingItem = item;
                        showDialog(DIALOG_IN_PROGRESS);
                    }
                }
                break;
            }
            case 11: {
                // download, then play when finished
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator. With flags
                        // 0, an existing PendingIntent for an equal intent and code would be
                        // reused with its older extras.
                        int playIntentRequestCode = IdGenerator.next();
                        // Every PendingIntent here uses flags 0 and a fresh request code.
                        Playlist currentPlaylist = playlist;
                        String displayName = item.title;
                        Intent playIntentBase = new Intent("com.mivorio.dev27966.app202621.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntentBase.putExtra("com.mivorio.dev27966.app202621.extra.TRACK_INDEX", trackIndex);
                        playIntentBase.putExtra("com.mivorio.dev27966.app202621.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntentBase.putExtra("com.mivorio.dev27966.app202621.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntentBase.putExtra("com.mivorio.dev27966.app202621.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio19390_PlaylistManager.getPrefsName());
                        if (displayName != null && !displayName.isEmpty()) {
                            playIntentBase.putExtra("com.mivorio.dev27966.app202621.extra.TITLE", displayName);
                        }
                        // lets the service reload the playlist if needed
                        Intent loadIntent = Audio19390_PlaylistManager.createLoadIntent(this, "Audio19390_playlist.json");
                        playIntentBase.putExtra("com.mivorio.dev27966.app202621.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, playIntentRequestCode,
                                playIntentBase, 0);

                        if (playIntent != null) {
                            // A bound cache service queues the download directly. Otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // same pending intent to fire on completion.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(item.url, false, true, playIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev27966.app202621.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev27966.app202621.extra.FROM_URI", item.url);
                                intent.putExtra("com.mivorio.dev27966.app202621.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev27966.app202621.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Live streams and items that are not downloadable are ignored without a
                    // message.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev27966.app202621.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev27966.app202621.extra.FROM_URI", item.url);
                            intent.putExtra("com.mivorio.dev27966.app202621.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(item.url);
                        }
                    }
                }
                break;
            }
            case 13: {
                // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.url);
                    }
                }
                break;
            }
            // Both groups play the selected track the same way.
            case 14:
            case 15: {
                playPlaylistItem(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // pause
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playlistOffset = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                // stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playlistOffset = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {
                // reset position
                if (audioService != null && playlist != null) {
                    // On the track being played, the service seeks to 0 and any cache progress is
                    // cleared. For other rows only the cache progress is cleared, which needs the
                    // cache service. The list is redrawn only when something was reset.
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playlistOffset = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter playlistAdapter = recycler.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // delete saved file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Without a bound cache service, the delete request goes through an intent
                        // so the file is still removed.
                        if (cacheService == null) {
                            Intent savedFileIntent = new Intent("com.mivorio.dev27966.app202621.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            savedFileIntent.putExtra("com.mivorio.dev27966.app202621.extra.FROM_URI", item.url);
                            startService(savedFileIntent);
                        } else {
                            cacheService.deleteCachedFile(item.url);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group reports true, even when its checks meant nothing was done.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
                // Returning from the settings screen resumes the pending request through the
                // storage-permission step only when writing is now allowed and both pending values
                // are valid. Otherwise the request is dropped.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks the submenu entry that matches the current modes each time the menu is shown. The
     * repeat choice defaults to the off entry for OFF or any unlisted mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                MenuItem shuffleModeSubItem = shuffleModeMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (shuffleModeSubItem != null) {
                    shuffleModeSubItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int position = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        position = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        position = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatModeSubItem = repeatModeMenu.findItem(position);
                if (repeatModeSubItem != null) {
                    repeatModeSubItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled, the share item is forced into the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (showShareAction) {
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

        // Keeps the refresh item only for expandable playlists. A spinner request made before the
        // menu existed is started now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Returns true for handled items and otherwise defers to the superclass. Repeat entries count
     * as handled only with a playlist. The shuffle entries leave handled false, so the superclass
     * also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so the list can return to it once the
                // expanded playlist is shown.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
            }
            break;
            case R.id.share: {
                // share what is playing, or else the selected track, or else the app
                String trackAttributions = "";
                // Share text prefers what the service has loaded, then the playlist's current
                // item, then the app name. With now-playing text "X" and a shareable url, the text
                // is listening_to("X"), a space, then the url.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String curTitle = audioService.getNowPlayingText();
                    if (curTitle != null && curTitle.length() > 0
                            && !curTitle.equals(getString(R.string.no_track))) {
                        trackAttributions = getString(R.string.listening_to, curTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (trackAttributions.length() > 0) {
                            trackAttributions += " ";
                        }
                        trackAttributions += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackAttributions = describeItem(playlist.getCurrentItem());
                }
                if (trackAttributions.length() == 0) {
                    trackAttributions = getString(R.string.listening_to,
                            AppNames.getName(this, appLabelId));
                }
                Intent msgIntent = new Intent(Intent.ACTION_SEND);
                msgIntent.setType("text/plain");
                msgIntent.putExtra(Intent.EXTRA_TEXT, trackAttributions);
                startActivity(msgIntent);
                handled = true;
            }
            break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffleMode, null);
            }
            break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode, null);
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving on every pause lets restoreListPosition scroll back after returning or after
     * recreation.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;

    }

    /**
     * For expandable playlists, a status of EXPANDED triggers a fresh expansion and a status of
     * SAVED reloads the file with a one-day max age. Any other status leaves the playlist as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio19390_PlaylistManager.getStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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
     * Each key written here is read back in onCreate. The scroll offset is taken live from the
     * open dialog, so an unopened dialog keeps the last stored value.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Read on every start, so a player-type preference changed elsewhere takes effect when the
        // user returns.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound) {
            // A bind already in flight, for example from playPlaylistItem, is not repeated.
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.mivorio.dev27966.app202621.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.mivorio.dev27966.app202621.extra.PLAYER_TYPE", 0);
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            // All three receivers use LocalBroadcastManager, so only broadcasts sent inside this
            // app's process reach them.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev27966.app202621.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev27966.app202621.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev27966.app202621.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev27966.app202621.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev27966.app202621.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev27966.app202621.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev27966.app202621.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev27966.app202621.Audio19390.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev27966.app202621.Audio19390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev27966.app202621.Audio19390.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev27966.app202621.Audio19390.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev27966.app202621.Audio19390.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // The service is usually not connected yet at this point, so this mostly shows the
        // no-track state until onServiceConnected refreshes it.
        updatePlayerUi();
    }


    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding. Cancelling the
        // cache task, unbinding and unregistering follow, so nothing reaches this activity while
        // it is stopped.
        if (playlistExpandable && !Audio19390_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the service, or drop a bind still pending
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cached views are dropped, so the next start looks them up again.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();

    }

    /**
     * <p>Shows the refresh action as in progress, or remembers to do so
     * once the refresh action has been created.</p>
     */
    private void startRefreshSpinner() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * <p>Restores the refresh action once the playlist has finished expanding.</p>
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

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
     * Handles playback broadcasts from the service, ignoring all of them while the service plays a
     * different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // only while this playlist is the one being played
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev27966.app202621.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.STATE");
                intent.getIntExtra("com.mivorio.dev27966.app202621.extra.PLAYER_TYPE", 0);
                // Blinking ends while preparing, playing or stopped, and runs on pause.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startBlink();
                        // A real title is cleared on stop. "No track" stays, because it already
                        // describes the stopped state.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, so the list's playing marker follows the
                // service.
                RecyclerView.Adapter playlistAdapter = recycler.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev27966.app202621.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra counts as position 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev27966.app202621.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev27966.app202621.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String displayMsg = intent
                        .getStringExtra("com.mivorio.dev27966.app202621.extra.NOW_PLAYING_TEXT");
                // Empty text shows "no track". Non-empty text is blanked while the service is
                // stopped and a real title is displayed, keeping the stopped screen blank.
                if (displayMsg == null || displayMsg.length() == 0) {
                    displayMsg = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        displayMsg = "";
                    }
                }
                setTrackTitle(displayMsg);
            } else if ("com.mivorio.dev27966.app202621.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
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
     * Applies manager results. LOADED and EXPANDED adopt the loaded playlist with the stored modes
     * and sync it to the service. NOT_LOADED starts an expansion. An ERROR with status
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app202621.Audio19390.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingPlaylist = true;
                // && binds tighter than ||, so this is false when there is no service, or when the
                // service holds a playlist that does not match the current one. A service with no
                // playlist still counts as playing this list.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playingPlaylist = false;
                }

                // The modes are read before the playlist is replaced, so the user's stored choice
                // overrides whatever the loaded playlist carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio19390_PlaylistManager
                        .getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The adopted playlist is written back to the file through the manager.
                    savePlaylist();
                    // The service gets the new instance only when it was playing the old list, so
                    // a different playlist it is playing is left alone.
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                    updatePlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev27966.app202621.Audio19390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved playlist falls back to expanding from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev27966.app202621.Audio19390.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playingPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio19390_PlaylistManager
                        .getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                }

                // Runs whether or not a playlist was available, so the spinner never stays on
                // after the expansion ends.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev27966.app202621.Audio19390.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev27966.app202621.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Reconciles cache states for every playlist item on a background thread. The activity field
     * must be assigned before execute, since the task reads playlist and both services through it.
     * It returns whether anything changed, so onPostExecute redraws only then.
     */
    final class CacheTask extends AsyncTask<String, Void, Boolean> {
        Audio19390 activity;

        @Override
        protected Boolean doInBackground(String... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // These two cache preferences decide, respectively, whether availability is
                // checked against files on disk and whether queued items start downloading.
                boolean keepOnlyActive = CachePrefs.verifyCachedFiles();
                boolean autoDownload = CachePrefs.deferredDownloadsEnabled();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays a different playlist, an empty item is used, so no
                    // row counts as the current one.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int items = activity.playlist.size();
                    for (int i = 0; i < items; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUrl = item.url;
                        boolean currentItemMatches = item.sameAs(currentItem);
                        if (activity.cacheService.hasItem(itemUrl)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
                            if (cacheItem.available) {
                                // An item marked available stays so only when the verification
                                // preference is on and its file exists; in every other case it is
                                // marked unavailable.
                                if (!keepOnlyActive || !activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemAvailable(itemUrl, false);
                                    changed = true;
                                }
                            } else {
                                // A downloaded item not marked available becomes available again
                                // if verification finds its file, and is otherwise reset to NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepOnlyActive && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemAvailable(itemUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            // The status was read before the updates above, so these checks see
                            // the state the item had at the start of this iteration.
                            CacheItem.CacheState status = cacheItem.state;
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.url);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING)
                                    && (!sameList || !currentItemMatches)) {
                                activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged otherwise.
                        if (sameList && currentItemMatches) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only availability is reconciled. No downloads
                    // start and no play states change.
                    int items = activity.playlist.size();
                    for (int i = 0; i < items; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUrl = item.url;
                        if (activity.cacheService.hasItem(itemUrl)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
                            if (cacheItem.available) {
                                if (keepOnlyActive && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemAvailable(itemUrl, false);
                                changed = true;
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepOnlyActive && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemAvailable(itemUrl, true);
                                } else {
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean itemChanged) {
            // Skips the redraw when the task was cancelled, nothing changed, or the recycler is
            // gone.
            if (!isCancelled() && itemChanged && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

}
