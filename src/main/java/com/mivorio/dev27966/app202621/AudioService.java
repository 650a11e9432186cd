/*
 * Plays a playlist's tracks in MediaPlayer as a started and bound service, driven by PLAY, PAUSE,
 * STOP, PREVIOUS and NEXT intents and by the player's prepared, completion and error callbacks. A
 * PLAY that names another playlist is held in pendingPlaylistId and pendingTrackIndex until a
 * playlist manager hands that playlist to onPlaylistLoaded or onPlaylistExpanded, which pass it to
 * the running instance on the main thread. Each track goes through startTrack, which replaces the
 * player and prepares it asynchronously; onPrepared starts it and onCompletion asks the playlist
 * for the next one. Every state change passes through setState, which copies it into the playlist,
 * moves the service in or out of the foreground and broadcasts it locally.
 */
package com.mivorio.dev27966.app202621;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer, one track after another as its repeat and shuffle modes say,
 * and tells the screens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** A playlist manager loaded this playlist from its file. */
    static void onPlaylistLoaded(Playlist loaded) {
        takePlaylist(loaded);
    }

    /** A playlist manager expanded a playlist into this one. */
    static void onPlaylistExpanded(Playlist expanded) {
        takePlaylist(expanded);
    }

    /**
     * On the main thread, the running service takes a playlist with the id of the one it plays,
     * keeping its current track, or the one a PLAY is waiting for, and plays the track asked for.
     */
    private static void takePlaylist(final Playlist playlist) {
        if (playlist == null || playlist.size() == 0)
            return;
        // Posting to the main looper makes these field changes on the same thread as
        // onStartCommand, whichever thread the manager calls from.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // The static reference is read when the task runs, so a service destroyed after
                // the post is skipped.
                AudioService service = running;
                if (service == null)
                    return;
                // This is the playlist a PLAY waited for; clearing the id first makes a second
                // delivery of the same id take the branch below instead. The waited-for index is
                // played as given, without playlistOffset.
                if (TextUtils.equals(service.pendingPlaylistId, playlist.id)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    service.play(service.pendingTrackIndex);
                } else if (service.playlist != null && service.playlist != playlist
                        && TextUtils.equals(service.playlist.id, playlist.id)) {
                    // A new object for the playing playlist's id replaces the old one without
                    // restarting the player; the current item is looked up in the new list so the
                    // position follows the same track, and repeat and shuffle modes now come from
                    // the new object.
                    AudioItem current = service.playlist.getCurrentItem();
                    if (current != null)
                        playlist.setCurrentIndex(playlist.indexOf(current));
                    service.playlist = playlist;
                }
            }
        });
    }

    /**
     * Preparing lasts from startTrack until onPrepared; Stopped is also the state before the first
     * track.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev27966.app202621.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /**
     * One id for every startForeground, so each Playing state replaces the notification with the
     * current nowPlayingText.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this instance, so a
     * newer instance keeps its reference.
     */
    private static AudioService running;

    /** Added to a PLAY's TRACK_INDEX. */
    public int playlistOffset;

    private Playlist playlist;
    private boolean autoPlay;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and the next releasePlayer; position, duration and seeking use
     * the player only while it is set.
     */
    private boolean trackLoaded;
    private String nowPlayingText = "";
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Id of the playlist a PLAY waits for, or null. Cleared when the playlist arrives, when
     * sending the load intent fails, or when the manager reports an error.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    /**
     * At most one receiver is registered at a time; each PLAY naming a manager prefix replaces it,
     * and onDestroy unregisters it.
     */
    private BroadcastReceiver managerReceiver;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (managerReceiver != null)
            broadcastManager.unregisterReceiver(managerReceiver);
        if (running == this)
            running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action changes nothing.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE only acts on a track that is actually playing; Preparing or Stopped are left
            // as they are.
            if (player != null && state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            releasePlayer();
            setState(PlaybackState.Stopped);
        } else if (ACTION_PREVIOUS.equals(action)) {
            // PREVIOUS and NEXT start a track only when the playlist reports it moved; otherwise
            // the current track is left alone.
            if (playlist != null && playlist.previous())
                startTrack();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
                startTrack();
        }
        // START_NOT_STICKY: the system does not recreate the service with a null intent if the
        // process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX, or resumes the paused track when no index or the index of its item is
     * given. A PLAY for another playlist (PLAYLIST_ID) first has that playlist's manager load it
     * through PLAYLIST_LOAD_INTENT.
     */
    private void handlePlay(Intent intent) {
        // PLAYER_TYPE defaults to ordinal 0 and is echoed in every STATE_CHANGED broadcast.
        playerType = PlayerType.values()[intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", 0)];
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        // A PLAY for a different playlist id only records the request and asks for a load; the
        // track starts when takePlaylist receives that playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            String title = intent.getStringExtra(PREFIX + "extra.TITLE");
            // The PLAY's title is shown as now-playing text while the playlist loads.
            if (title != null)
                setNowPlayingText(title);
            listenToManager(intent.getStringExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX"));
            PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            // Without a load intent the request simply waits for the manager to deliver the
            // playlist.
            try {
                if (load != null)
                    load.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
                broadcastError(e.toString());
            }
            return;
        }
        if (playlist == null)
            return;
        // Resume instead of restart when paused and either no index is given or index plus offset
        // points at the paused item. Example: offset 2, paused track at 5: TRACK_INDEX 3 resumes,
        // TRACK_INDEX 4 plays index 6 from the start.
        if (state == PlaybackState.Paused && player != null
                && (index < 0 || AudioItem.areSame(playlist.getItem(index + playlistOffset), currentItem))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // With no index the current track plays again, and a current index of -1 becomes 0; play
        // drops an index out of range.
        play(index < 0 ? Math.max(playlist.getCurrentIndex(), 0) : index + playlistOffset);
    }

    /** A load that fails drops the PLAY that waited for it. */
    private void listenToManager(String prefix) {
        // A PLAY without a manager prefix keeps any earlier receiver.
        if (prefix == null)
            return;
        if (managerReceiver != null)
            broadcastManager.unregisterReceiver(managerReceiver);
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Manager broadcasts count only while a PLAY waits; later ones are ignored.
                if (pendingPlaylistId != null) {
                    pendingPlaylistId = null;
                    broadcastError(intent.getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));
                }
            }
        };
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        // A broadcast matches only if every category it carries is in the filter, so
        // CATEGORY_DEFAULT is listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(managerReceiver, filter);
    }

    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        // The index is set on the playlist first because startTrack reads the item back through
        // getCurrentItem.
        playlist.setCurrentIndex(index);
        startTrack();
    }

    /** Starts the playlist's current track: assets inside the audio folder, others by path or URL. */
    private void startTrack() {
        // Releasing the old player first keeps two players from sounding at once and clears
        // trackLoaded until the new track is prepared.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null)
            return;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setNowPlayingText(currentItem.title);
        // TRACK_CHANGED and Preparing go out before the data source is set, so a failure below
        // follows them with ERROR and Stopped.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        try {
            if (currentItem.isAsset()) {
                // Example: audioFolder "audio" and url "intro.mp3" open the asset
                // "audio/intro.mp3"; an empty folder opens "intro.mp3".
                String name = TextUtils.isEmpty(playlist.audioFolder) ? currentItem.url : playlist.audioFolder + "/" + currentItem.url;
                AssetFileDescriptor descriptor = getAssets().openFd(name);
                // Offset and length select the asset's bytes within the packaged file; MediaPlayer
                // holds its own reference once setDataSource returns, so the descriptor is closed
                // right away.
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                player.setDataSource(currentItem.url);
            }
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset, bad path or rejected URL releases the player and ends in Stopped
            // with an ERROR broadcast; a null exception message falls back to toString.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        trackLoaded = true;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // When a track ends the playlist picks the next one by its own modes; when it has none,
        // playback stops and the notification is removed.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack();
        } else {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion,
        // which would advance the playlist.
        return true;
    }

    private void fail(String message) {
        releasePlayer();
        broadcastError(message);
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        // Cleared before the player is released, so the getters never read a released player.
        trackLoaded = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The state is copied into the playlist so code holding only the playlist can read it.
        if (playlist != null)
            playlist.playerState = newState;
        // Playing puts the service in the foreground with a fresh notification; Paused leaves the
        // foreground but keeps the notification, Stopped removes it.
        if (newState == PlaybackState.Playing)
            startForeground(NOTIFICATION_ID, buildNotification());
        else
            stopForeground(newState == PlaybackState.Stopped);
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType.ordinal()));
    }

    private android.app.Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; creating the same id again on each Playing state
        // only updates its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel("audio_playback",
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        return new NotificationCompat.Builder(this, "audio_playback")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true)
                .build();
    }

    private void setNowPlayingText(String text) {
        // Null becomes "" so the notification title and receivers never get null.
        nowPlayingText = text == null ? "" : text;
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // Every local broadcast carries CATEGORY_DEFAULT, matching filters that list it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** With autoplay on, a new playlist starts playing at its current track. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Autoplay starts only a stopped service; a paused or playing one keeps its track and only
        // the list changes. A current index of -1 starts at 0.
        if (autoPlay && playlist != null && state == PlaybackState.Stopped)
            play(Math.max(playlist.getCurrentIndex(), 0));
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getCurrentPosition() {
        // -1 means no prepared track.
        return trackLoaded ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return trackLoaded ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (trackLoaded) {
            // The broadcast carries the requested position in milliseconds.
            player.seekTo(position);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // True for a live stream from Preparing through Paused, false once Stopped.
        return currentItem != null && currentItem.type.isLiveStream() && state != PlaybackState.Stopped;
    }

    public boolean isTrackLoaded() {
        return trackLoaded;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist these defaults are returned and setRepeatMode does nothing.
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
