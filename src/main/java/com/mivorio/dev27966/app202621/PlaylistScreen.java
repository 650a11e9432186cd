/*
 * Shows a playlist screen backed by a playlist manager service and plays tapped rows through
 * AudioService. On create it listens for the manager's local broadcasts and asks the manager to
 * load the screen's saved JSON file. A not-loaded reply makes it post an empty placeholder and ask
 * for an expansion from resource arrays; a loaded or expanded reply swaps in the shared playlist.
 * The long-press Track info item opens a progress dialog whose preparation starts a lookup, and
 * the results end in showTrackInfo, which fills the fields and replaces the progress dialog with
 * the info dialog. AudioService is bound only between onStart and onStop.
 */
package com.mivorio.dev27966.app202621;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * A screen that only lists its playlist, plays a tapped row and shows a row's track info. Its
 * playlist comes from its manager: the saved file, or else an expansion of its four arrays. The
 * track-info lookups report to the screen's own callbacks.
 */
abstract class PlaylistScreen extends MivorioActivity implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Text for the info dialog's sections, filled by showTrackInfo and applied when dialog 2 is
     * prepared; a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set while the info dialog shows; the dialog's OK button clears it.
     */
    boolean showingTrackInfo;
    /**
     * URL of a stream whose stats lookup is skipped, so a matching item shows only its title and
     * description. Volatile, so a write from another thread is seen.
     */
    volatile String lastBadHtml;
    /**
     * Row picked for Track info; preparing dialog 3 looks it up.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, cancelled when the progress dialog is cancelled or the screen is
     * destroyed.
     */
    LoadTask trackInfoTask;

    final Handler handler = new Handler();
    private Playlist playlist;
    private RecyclerView recyclerView;
    private View trackInfoView;
    private AudioService audioService;

    private final ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until this runs, playTrack does nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        }

        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matched by suffix because the prefix depends on the manager; PLAYLIST_LOADED and
            // PLAYLIST_EXPANDED both fall to the else branch.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                requestExpand();
            } else {
                playlist = getSharedPlaylist();
                // A fresh adapter, rather than setPlaylist, also covers the first reply, when no
                // adapter is set yet.
                recyclerView.setAdapter(new PlaylistAdapter(PlaylistScreen.this, PlaylistScreen.this, PlaylistScreen.this, playlist, getRowLayout()));
            }
        }
    };

    /** The screen's name, as its playlist file, key and arrays begin. */
    abstract String getScreenName();

    abstract int getTitleRes();

    abstract int getRowLayout();

    /** The manager's prefix of actions and broadcasts. */
    abstract String getManagerPrefix();

    abstract Class<?> getManagerClass();

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getSharedPlaylist();

    abstract void setSharedPlaylist(Playlist playlist);

    /** The screen's callback for the listener stats of a live stream. */
    abstract ItemMetadataTask.LoadListener createStatsListener(AudioItem item);

    /** The screen's callback for the tags of a file. */
    abstract InfoCallback createTagsCallback(AudioItem item);

    /** Shows the item's own title and description only. */
    abstract Runnable createTitleOnlyRunnable(AudioItem item);

    /** Tells that the lookup failed. */
    abstract Runnable createLookupFailedRunnable();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(getTitleRes());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(getTitleRes());
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        IntentFilter filter = new IntentFilter();
        // Registered before the load request below, so a reply sent at once isn't missed; each
        // action is the manager prefix, then broadcast., then the name.
        for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" })
            filter.addAction(getManagerPrefix() + "broadcast." + broadcast);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(managerReceiver, filter);
        // Asks the manager to load "<screen>_playlist.json"; its answer arrives through
        // managerReceiver.
        startService(createLoadIntent(getScreenName() + "_playlist.json"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(managerReceiver);
        // A cancelled AsyncTask skips onPostExecute, so no lookup result reaches the destroyed
        // screen.
        if (trackInfoTask != null)
            trackInfoTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bound only while the screen is visible; BIND_AUTO_CREATE creates the service if it isn't
        // running.
        bindService(new Intent(AudioService.ACTION_START, null, this, AudioService.class), playerConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        unbindService(playerConnection);
        // Cleared here because onServiceDisconnected is not called on an ordinary unbind.
        audioService = null;
        super.onStop();
    }

    /** An empty playlist with the screen's key goes to the manager, which fills it from the arrays. */
    private void requestExpand() {
        // Publishes an empty playlist under the key "<screen>/playlist" before the manager is
        // asked to expand.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = getScreenName() + "/playlist";
        builder.className = getClass().getName();
        setSharedPlaylist(builder.build());
        String extra = "com.mivorio.dev27966.app202621.PlaylistManager.extra.";
        // Array names follow "<screen>_track_files" and the like; getIdentifier gives 0 for an
        // array that doesn't exist.
        String arrays = getScreenName() + "_track_";
        Intent intent = new Intent(getManagerPrefix() + "action.EXPAND", null, this, getManagerClass())
                .putExtra(extra + "FILES_RES_ID", getResources().getIdentifier(arrays + "files", "array", getPackageName()))
                .putExtra(extra + "TITLES_RES_ID", getResources().getIdentifier(arrays + "titles", "array", getPackageName()))
                .putExtra(extra + "DESCRIPTIONS_RES_ID", getResources().getIdentifier(arrays + "descriptions", "array", getPackageName()))
                .putExtra(extra + "TRACK_TYPES_RES_ID", getResources().getIdentifier(arrays + "types", "array", getPackageName()))
                .putExtra(extra + "FILENAME", getScreenName() + "_playlist.json")
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    public void playTrack(int position) {
        // Taps before the playlist arrives, or while the service is unbound, are ignored.
        if (playlist == null || audioService == null)
            return;
        // The service takes this very playlist with the tapped row current and its offset reset;
        // the row also goes along as TRACK_INDEX.
        playlist.setCurrentIndex(position);
        audioService.setPlaylist(playlist);
        audioService.playlistOffset = 0;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                .putExtra("com.mivorio.dev27966.app202621.extra.TRACK_INDEX", position));
        // Redraws so the new current row turns bold.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 marks this screen's item, and the item id carries the row position, which
            // onContextItemSelected reads back.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getGroupId() != 6)
            return super.onContextItemSelected(menuItem);
        // The item id is the row position set in onItemContextMenu; showDialog(3) then starts the
        // lookup through onPrepareDialog.
        trackInfoItem = playlist.getItem(menuItem.getItemId());
        showDialog(3);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track info; its view is kept in trackInfoView for
        // applyTrackInfoViews.
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            };
            return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, closed).create();
        }
        // Dialog 3 is the progress dialog shown while a lookup runs.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null)
                        trackInfoTask.cancel(true);
                    clearTrackInfo();
                    // Removed rather than kept, so the next Track info builds a fresh progress
                    // dialog.
                    removeDialog(3);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog, so dialog 2 always shows the latest fields and each showing of
        // dialog 3 starts a lookup of trackInfoItem.
        if (id == 2)
            applyTrackInfoViews();
        else if (id == 3 && trackInfoItem != null)
            lookUp(trackInfoItem);
    }

    /**
     * Live streams ask their server for listener stats, unless that failed before; files are read
     * for their tags.
     */
    private void lookUp(AudioItem item) {
        if (item.type.isLiveStream()) {
            // A stream whose URL equals lastBadHtml skips the network and shows its title and
            // description only.
            if (item.url.equals(lastBadHtml)) {
                handler.post(createTitleOnlyRunnable(item));
            } else {
                trackInfoTask = new ItemMetadataTask(item.url, createStatsListener(item));
                trackInfoTask.execute(item.url);
            }
        } else if (item.isAsset()) {
            String folder = playlist.audioFolder;
            try {
                AssetTrackInfoTask task = new AssetTrackInfoTask(createTagsCallback(item));
                trackInfoTask = task;
                // With an audio folder the asset path is folder/url, so "music" and "a.mp3" give
                // "music/a.mp3"; without one the url alone is the path.
                task.execute(getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url));
            } catch (IOException e) {
                trackInfoTask = null;
                handler.post(createLookupFailedRunnable());
            }
        } else {
            // Any other item is read as a file path on the device.
            LocalTrackInfoTask task = new LocalTrackInfoTask(createTagsCallback(item));
            trackInfoTask = task;
            task.execute(item.url);
        }
    }

    /** The stats lookup's result: its stats in the info dialog, or the failure told. */
    void showTrackInfo(AudioItem item, LoadResult result) {
        // A failed load, or a response that isn't ListenerStats, only posts the failure runnable
        // and leaves the rest to it.
        if (result.status != 0 || !(result.response instanceof ListenerStats)) {
            handler.post(createLookupFailedRunnable());
            return;
        }
        ListenerStats stats = result.stats();
        // The progress dialog goes and the lookup is forgotten before the fields are filled.
        removeDialog(3);
        clearTrackInfo();
        String lineBreak = System.getProperty("line.separator");
        // With a song playing, the title reads the item title, a blank line, then the song;
        // otherwise it is the item title alone.
        trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + stats.getSongTitle() : item.title;
        // Empty strings hide the artist, album and year sections, for which the stats give no
        // values.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // Five lines: online or offline, current and unique listeners, peak, maximum and bitrate.
        trackInfoShoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak
                + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineBreak
                + getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineBreak
                + getString(R.string.metadata_max_listeners, stats.maxListeners) + lineBreak
                + getString(R.string.metadata_bitrate, stats.bitrate);
        trackInfoDescription = item.description;
        showingTrackInfo = true;
        // Drops any old info dialog first, so showDialog builds one for this info.
        refreshTrackInfoDialog();
        showDialog(2);
    }

    /** Forgets the finished lookup. */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** Drops an info dialog built for earlier info, so the next one is built with the new info. */
    void refreshTrackInfoDialog() {
        removeDialog(2);
    }

    /** Puts the track info into the dialog's views; an empty section is hidden. */
    void applyTrackInfoViews() {
        // There is nothing to fill before dialog 2's view is inflated.
        if (trackInfoView == null)
            return;
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                ? trackInfoTitle : getString(R.string.track_has_no_title));
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
    }

    private void showSection(int heading, int line, int text, String value) {
        // A null or empty value hides heading, line and text together, and GONE frees their space.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(heading).setVisibility(visibility);
        trackInfoView.findViewById(line).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(text);
        textView.setVisibility(visibility);
        textView.setText(value);
    }
}
