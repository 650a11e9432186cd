/*
 * Runs an Android service that keeps an in-memory map of cached audio downloads, keyed by source
 * URI, for one named cache file at a time, and coordinates worker services that download files,
 * load and save cache files, and record downloads into cache files other than the current one.
 * Requests arrive as onStartCommand intents or CacheControl calls. Each work step is started as a
 * service intent, and each result comes back as a local broadcast caught by one of four inner
 * receivers, registered in onCreate and removed in onDestroy. The receivers update the current map
 * and rebroadcast AudioCache events for the rest of the app. A counter of started downloads keeps
 * the service in the foreground; when it drops to zero, the map is saved if a status change is
 * newer than the last save.
 */
package com.mivorio.dev27966.app202621;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheControl {
    /**
     * Obtained in onCreate. The progress branch of FileDownloaderReceiver uses it to refresh the
     * foreground notification in place.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and then reused, so the foreground start and each
     * progress update change the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Registry of maps, shared by every instance in the process and keyed by cache filename. It
     * stays null until the first putCacheMap. startSaver fills it before the saver starts, and
     * LOADED handling reads loaded maps back from it. A null or empty name is never stored.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Wall-clock milliseconds of the latest status change, load or merge. hasUnsavedChanges
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for the name in savingFilename. Like lastChangeTime it
     * starts at 0.
     */
    private long lastSaveTime;
    /**
     * Name of the cache file whose entries cacheMap holds. An empty value means none has been
     * chosen yet, and setCurrentFile then merges into the first file it selects.
     */
    private String currentFilename = "";
    /**
     * A load to run after the save in progress ends. It is cleared by loadFile and by LOADED for
     * the same name, and each saver outcome loads it when it is non-empty.
     */
    private String pendingFilename = "";

    /**
     * URIs whose download has started or was reported as DOWNLOADING but has not ended. The set is
     * set back to null whenever it becomes empty, which is why isPending checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Number of started downloads that have not ended. Each end event lowers it, clamped at zero.
     * At zero the map is saved if changed and the foreground state is dropped.
     */
    private int pendingOperations;

    /**
     * Extra listener that statusListener calls after each STATUS_CHANGE broadcast, when it is
     * non-null.
     */
    private CacheControl.StatusListener listener;

    /**
     * Set in onCreate. Every broadcast method uses it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Each of the four receiver fields is non-null only while registered. onCreate checks them so
     * that no receiver is registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Cache filename the saver is writing, or "" when none is. startSaver refuses a second save of
     * the same name until a saver outcome resets this. It is null until onCreate sets it.
     */
    private String savingFilename;
    /**
     * Cache filename the loader is reading in normal mode, or "" when none is. Merge loads started
     * by mergeAndDeleteFile do not set it.
     */
    private String loadingFilename;


    /**
     * Each call raises the counter by one and posts the notification under the same id, so
     * repeated starts replace one notification instead of stacking new ones.
     */
    private void startForegroundOperation(Notification notification) {
        pendingOperations++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Capacity given to every AudioCacheMap this class creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Ignores a null or empty filename. A null map removes the entry. For example, ("a", m) stores
     * m under "a", and ("a", null) then removes it. The ConcurrentHashMap is created on the first
     * put only.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(filename, cacheMap);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when no entry
     * exists for the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null)
                return cacheMaps.get(filename);
            else
                return null;
        } else
            return null;
    }

    /**
     * Records the flag in the private "AudioCacheService" preferences under "notfound_" plus the
     * filename. apply writes it in the background. isMarkedNotFound reads the same key, and
     * mergeAndDeleteFile skips any name flagged here.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the filename before the saver starts, so the saver can look it
     * up through the FILENAME extra alone. savingFilename is set before the start, so a second
     * request for the same name is dropped until a saver broadcast clears it.
     * startForegroundService requires the started service to enter the foreground promptly on
     * recent Android versions.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 &&
                cacheMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cacheMap);
            intent.putExtra("com.mivorio.dev27966.app202621.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns false for a null or empty name and for any name that markNotFound has never flagged.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * With no registered map for the name, a fresh empty map becomes current, is registered, and
     * the loader is asked to fill it. When the loader reports LOADED for this name, this method
     * runs again and finds the registered map. When a map is found, both listeners move to it. If
     * merge is true and it differs from the map in use, its merge is called with the map in use
     * before it replaces that map.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap localCacheMap = getCacheMap(filename);
        if (localCacheMap == null) {
            // deleteListener is passed in here, but statusListener is not a constructor argument,
            // so it is set on the next line. Without it, state changes in this map would not be
            // broadcast or marked as unsaved.
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cacheMap.statusListener = statusListener;
            // Registering before loadFile means a later LOADED for this name finds a map even if
            // the loader put no other map in the registry.
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            localCacheMap.deleteListener = deleteListener;
            localCacheMap.statusListener = statusListener;
            if (merge && cacheMap != null && localCacheMap != cacheMap)
                localCacheMap.merge(cacheMap);
            cacheMap = localCacheMap;
        }
        // Set in both branches, so from here on the receivers compare download and load events
        // against the new name.
        currentFilename = filename;
    }

    /**
     * Saves under the current name only when a change is newer than the last save. For example, a
     * change at 5000 after a save at 4000 starts a save, while a change at 3000 does not.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Tells the app that the named cache file's entries are now in the current map. After a merge,
     * the name is the merged-in file, not the current one.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev27966.app202621.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev27966.app202621.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Handles loader results in two modes, chosen by the MERGE_AND_DELETE extra. A normal load
     * only takes effect for the current file. A merge load folds another file's entries into the
     * current map and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app202621.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merged = false;
                    // Merge results never check loadingFilename, because mergeAndDeleteFile does
                    // not set it.
                    boolean merging = intent.getBooleanExtra("com.mivorio.dev27966.app202621.extra.MERGE_AND_DELETE", false);
                    if (merging) {
                        // A merge load of the current file itself is ignored. mergeAndDeleteFile
                        // also refuses to start one.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap localCacheMap = getCacheMap(filename);
                            if (localCacheMap != null) {
                                localCacheMap.deleteListener = deleteListener;
                                localCacheMap.statusListener = statusListener;
                                // The loaded map of the other file takes in the entries of the map
                                // in use. It then becomes the current map and is registered under
                                // currentFilename, so the other file's entries now belong to the
                                // current cache file.
                                if (localCacheMap != cacheMap && cacheMap != null)
                                    localCacheMap.merge(cacheMap);
                                cacheMap = localCacheMap;
                                putCacheMap(currentFilename, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the cache files are kept.
                                File file = getFileStreamPath(filename);
                                String audioPath = file.getAbsolutePath();
                                if (file.exists())
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                            // Nothing to do once the merged cache file is deleted
                                        }
                                    }).execute(audioPath);

                                // Flagged even if the deletion later fails, so mergeAndDeleteFile
                                // never requests this name again.
                                markNotFound(AudioCacheService.this, filename);

                                // Dropping the old name leaves the merged map registered only
                                // under currentFilename.
                                if (filename.length() > 0 && cacheMaps != null) cacheMaps.remove(filename);
                                merged = true;
                            }
                        }
                        // Updating the change time makes the merged entries count as unsaved, so
                        // the next saveIfChanged writes them.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A LOADED for a name other than the current one is ignored. This happens
                        // when setCurrentFile moved to another file while the load was running.
                        if (filename.equals(currentFilename)) {
                            // The registry now holds the loaded map. With merge true, state
                            // changes made on the placeholder map since selectCache created it are
                            // merged into the loaded map.
                            selectCache(filename, true);

                            if (filename.equals(pendingFilename)) pendingFilename = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev27966.app202621.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev27966.app202621.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.FILENAME");
                boolean merging = intent.getBooleanExtra("com.mivorio.dev27966.app202621.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is flagged so it is not requested again.
                // markNotFound does nothing for a null name.
                if (merging) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // In normal mode a missing file is reported as a general error. The
                    // placeholder map that selectCache installed stays current, empty apart from
                    // later changes.
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev27966.app202621.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.FILENAME");
                boolean merging = intent.getBooleanExtra("com.mivorio.dev27966.app202621.extra.MERGE_AND_DELETE", false);
                // A merge error is dropped without flagging the name, so a later
                // mergeAndDeleteFile call for it starts again.
                if (!merging) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Given to every map created here and moved onto loaded maps. It turns a map's deletion result
     * into a DELETED broadcast or an ERROR broadcast with a formatted message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override public final void onFileDeleted(String key, String filePath, boolean success) {
            if (success)
                broadcastDeleted(key, filePath);
            else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener, declared above, is already set
     * when this map is built. statusListener is declared below and would still be null here, so
     * onCreate attaches it instead.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /**
     * Every state change in the current map passes through here. It marks the map as unsaved,
     * rebroadcasts the state as STATUS_CHANGE, and then informs listener.
     */
    private CacheControl.StatusListener statusListener = new CacheControl.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (listener != null) listener.onStatusChanged(key, status);
        }
    };

    /**
     * Sent by enqueueDownload instead of starting a download when the record is downloaded and its
     * file still exists.
     */
    private void broadcastAlreadyInCache(String fromURI, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev27966.app202621.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev27966.app202621.extra.FROM_URI", fromURI);
        broadcast.putExtra("com.mivorio.dev27966.app202621.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Registers the map under the current name, then saves it. setCurrentFile calls this before
     * switching, so the old file's map stays reachable in the registry.
     */
    private void saveCurrent() {
        putCacheMap(currentFilename, cacheMap);
        saveFile(currentFilename);
    }

    /**
     * True only when the last change is strictly newer than the last recorded save. With both at
     * their initial 0 it is false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id "audio_cache" matches the channel created in onCreate. The notification is
     * ongoing and alerts only once, so progress updates refresh it silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Creating the notification builder object
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the map in use under the given name, whether or not that name is the current file.
     */
    private void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Creates the set on first use. ArraySet keeps one copy of a repeated URI.
     */
    private void markPending(String fromURI) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(fromURI);
    }

    /**
     * Does nothing for a null or empty name, or for a name whose load is already running. The
     * outcome arrives in AudioCacheLoaderReceiver as LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev27966.app202621.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename)) pendingFilename = "";
        }
    }

    /**
     * These setters only forward to the current map, and do nothing once onDestroy has cleared it.
     * State changes they cause reach the app through statusListener.
     */
    public final void setItemProgress(String fromURI, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(fromURI, progress);
    }

    public final void setItemState(String fromURI, int progress, CacheItem.CacheState state) {
        if (cacheMap != null)
            cacheMap.setProgressAndState(fromURI, progress, state);
    }

    public final void setItemStatus(String fromURI, CacheItem.CacheState state) {
        if (cacheMap != null)
            cacheMap.setState(fromURI, state);
    }

    /**
     * Announces a finished download. The downloader receiver calls it for events of the current
     * map, and the updater receiver calls it for downloads recorded in another file.
     */
    final void broadcastDownloaded(String fromURI, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev27966.app202621.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev27966.app202621.extra.FROM_URI", fromURI);
        broadcast.putExtra("com.mivorio.dev27966.app202621.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    public final void setItemAvailable(String fromURI, boolean available) {
        if (cacheMap != null)
            cacheMap.setDownloaded(fromURI, available);
    }

    /**
     * Returns true when the URI is already pending, when it is already cached with its file on
     * disk (unless overwrite is set), or when a download is started. Returns false with no current
     * map, with a null or empty URI, or with caching disabled. For example, a downloaded record
     * whose file was removed falls through and is downloaded again.
     */
    public final boolean enqueueDownload(String fromURI, boolean overwrite, boolean autoPlay, PendingIntent playIntent) {
        if (isPending(fromURI))
            return true;
        else {
            if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
                if (!overwrite && cacheMap.isDownloaded(fromURI)) {
                    String existingPath = cacheMap.getFilePath(fromURI);
                    // Only an existing file lets the request end here. A record whose file is gone
                    // is downloaded again.
                    if (new File(existingPath).exists()) {
                        // Setting READY goes through statusListener, so a STATUS_CHANGE broadcast
                        // precedes the ALREADY_IN_CACHE broadcast.
                        cacheMap.setState(fromURI, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromURI, existingPath);
                        return true;
                    }
                }
                if (CachePrefs.isCachingEnabled()) {
                    // Counted only for a download that is started, whose end lowers the count.
                    startForegroundOperation(getNotificationBuilder()
                            .setContentText("")
                            .build());
                    // The QUEUED state is what lets cancelDownload act before the downloader
                    // reports DOWNLOADING.
                    cacheMap.setState(fromURI, CacheItem.CacheState.QUEUED);
                    // Creates the cache directory, when missing, before a path inside it is handed
                    // to the downloader.
                    new File(cacheMap.getDirectory()).mkdirs();
                    // A fresh path is stored in the record before the downloader starts, so
                    // getFilePath and the TO_PATH extra agree throughout the download.
                    String tempPath = cacheMap.generateFilePath(fromURI);
                    cacheMap.setFilePath(fromURI, tempPath);

                    Intent downloader = new Intent(this, FileDownloader.class);
                    downloader.putExtra("com.mivorio.dev27966.app202621.extra.FROM_URI", fromURI);
                    downloader.putExtra("com.mivorio.dev27966.app202621.extra.TO_PATH", cacheMap.getFilePath(fromURI));
                    downloader.putExtra("com.mivorio.dev27966.app202621.extra.ACCEPT_HEADER", "audio/*");
                    downloader.putExtra("com.mivorio.dev27966.app202621.extra.AUTOPLAY", autoPlay);
                    // Tags the download with the cache file that was current when it started.
                    // FileDownloaderReceiver compares this tag with currentFilename to decide
                    // whether to update the current map or hand the result to AudioCacheUpdater.
                    downloader.putExtra("com.mivorio.dev27966.app202621.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloader.putExtra("com.mivorio.dev27966.app202621.extra.TIMESTAMP", System.currentTimeMillis());
                    if (playIntent != null)
                        downloader.putExtra("com.mivorio.dev27966.app202621.extra.AUTOPLAY_INTENT", playIntent);
                    // The downloader always receives false here. The overwrite parameter only
                    // decides whether the already-cached check above is skipped.
                    downloader.putExtra("com.mivorio.dev27966.app202621.extra.OVERWRITE", false);

                    // The downloader is passed text/html as a response type it must not accept.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloader.putStringArrayListExtra("com.mivorio.dev27966.app202621.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    startService(downloader);
                    // Marked only after the start, so the enqueued URI counts as pending for later
                    // end events and repeated requests.
                    markPending(fromURI);
                    return true;
                } else return false;
            } else return false;
        }
    }

    /**
     * Returns "" once onDestroy has cleared the map.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null)
            return cacheMap.getDirectory();
        else
            return "";
    }

    /**
     * Used both for an async delete started by deleteCachedFile and for deletions the map reports
     * through deleteListener.
     */
    final void broadcastDeleted(String fromURI, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev27966.app202621.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev27966.app202621.extra.FROM_URI", fromURI);
        broadcast.putExtra("com.mivorio.dev27966.app202621.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Shares the ERROR action with broadcastErrorMessage but carries an empty FILE extra and no
     * ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev27966.app202621.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev27966.app202621.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The filename must be non-null. The loader runs in merge mode, and the result is handled by
     * the merge branch of AudioCacheLoaderReceiver. Names flagged by markNotFound and the current
     * name are skipped. No duplicate check applies, so two calls for one name start two loads.
     */
    public final void mergeAndDeleteFile(String filename) {
        if (filename.length() > 0 && !isMarkedNotFound(AudioCacheService.this, filename) &&
                !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev27966.app202621.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev27966.app202621.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * The FILE extra carries the key or name the error concerns, and ERROR_MESSAGE carries
     * readable text.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev27966.app202621.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev27966.app202621.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.mivorio.dev27966.app202621.extra.FILE", file);
        broadcastManager.sendBroadcast(broadcast);

    }

    /**
     * The file must be non-null. An empty name or the current name changes nothing. When no file
     * was current, the entries gathered so far are merged into the chosen file's map. Otherwise
     * the old file is saved, then the new one is selected without merging. For example, "" to "a"
     * merges, and "a" to "b" saves "a" first. With no map after onDestroy, it selects without
     * saving.
     */
    public final void setCurrentFile(String file) {
        if (file.length() > 0) {
            if (cacheMap != null) {
                if (file.equals(currentFilename)) return;
                if (currentFilename == null || currentFilename.length() <= 0) {
                    selectCache(file, true);
                    return;
                }
                saveCurrent();
            }
            selectCache(file, false);
        }
    }

    /**
     * False for a null URI and whenever no download is pending.
     */
    final boolean isPending(String fromURI) {
        return pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI);
    }

    /**
     * Starts a plain download: the cached-file check applies, and nothing plays on completion.
     */
    public final boolean downloadFile(String fromURI) {
        return enqueueDownload(fromURI, false, false, null);
    }

    /**
     * Acts only while the record is QUEUED or DOWNLOADING. The record's state is not changed here;
     * the downloader's CANCELLED broadcast sets it later.
     */
    public final void cancelDownload(String fromURI) {
        if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
            CacheItem.CacheState status = cacheMap.getState(fromURI);
            if ((status == CacheItem.CacheState.QUEUED ||
                status == CacheItem.CacheState.DOWNLOADING)) {
                Intent cancelIntent = new Intent("com.mivorio.dev27966.app202621.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev27966.app202621.extra.FROM_URI", fromURI);
                cancelIntent.putExtra("com.mivorio.dev27966.app202621.extra.TIMESTAMP", System.currentTimeMillis());
                // Sends the current name as the file tag, the same tag enqueueDownload gives a
                // download started now.
                cancelIntent.putExtra("com.mivorio.dev27966.app202621.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true for a downloaded record even when its path is empty or its file is already
     * gone, and false when caching is disabled. An existing file is deleted in the background, and
     * the record is reset only if that succeeds. A missing file resets the record at once. An
     * empty path leaves the record unchanged.
     */
    public final boolean deleteCachedFile(final String fromURI) {
        if (cacheMap != null && fromURI != null && fromURI.length() > 0
                && CachePrefs.isCachingEnabled())
            if (cacheMap.isDownloaded(fromURI)) {
                final String path = cacheMap.getFilePath(fromURI);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists())
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onComplete(boolean success) {
                                if (success) {
                                    // The callback reads the cacheMap field when it runs, which
                                    // may be a different map than the one that started the delete.
                                    cacheMap.setDownloaded(fromURI, false);
                                    cacheMap.setState(fromURI, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromURI, path);
                                }
                                else broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(path);
                    else {
                        // No deletion is needed, so the record is reset here with no DELETED
                        // broadcast.
                        cacheMap.setDownloaded(fromURI, false);
                        cacheMap.setState(fromURI, CacheItem.CacheState.READY);
                    }
                }

                return true;
            } else
                return false;
        else
            return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is current.
     */
    public final CacheItem getCacheItem(String fromURI) {
        if (cacheMap != null)
            return cacheMap.getItem(fromURI);
        else
            return CacheItem.empty();
    }

    public final boolean hasItem(String fromURI) {
        if (cacheMap != null)
            return cacheMap.hasItem(fromURI);
        else
            return false;
    }

    public final boolean isDownloaded(String fromURI) {
        if (cacheMap != null)
            return cacheMap.isDownloaded(fromURI);
        else
            return false;
    }

    /**
     * Both path getters return "" when no map is current.
     */
    public final String getFilePath(String fromURI) {
        if (cacheMap != null)
            return cacheMap.getFilePath(fromURI);
        else
            return "";
    }

    public final String getTempPath(String fromURI) {
        if (cacheMap != null)
            return cacheMap.getTempPath(fromURI);
        else
            return "";
    }



    /**
     * The status travels as the enum constant's name, so a receiver recovers it with
     * CacheItem.CacheState.valueOf.
     */
    private void broadcastStatusChange(String fromURI, CacheItem.CacheState status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev27966.app202621.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev27966.app202621.extra.STATUS", status.name());
        broadcast.putExtra("com.mivorio.dev27966.app202621.extra.FILE", fromURI);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Rebroadcast for cancelled loads and cancelled saves alike, so a receiver tells them apart
     * only by the filename.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev27966.app202621.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev27966.app202621.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Handles FileDownloader broadcasts. An event is applied when it belongs to the current cache
     * file or the current map already holds its URI; a cancel or error of a pending download for
     * another file still ends it here. endedDownloads becomes 1 only when the event ends a download
     * that is current or pending here, and only then is pendingOperations lowered.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Set to 1 at most once per event, and only for an end event of a download that is
            // current or pending. That keeps the counter from falling twice for one download.
            int endedDownloads = 0;
            String cacheFilename = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.AUDIO_CACHE_FILENAME");
            // The tag is the cache file that was current when the download started. After
            // setCurrentFile switches files, events for earlier downloads are no longer current.
            boolean current = cacheFilename != null && cacheFilename.equals(currentFilename);
            if ("com.mivorio.dev27966.app202621.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0)
                    if (current || cacheMap.hasItem(fromURI)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.TO_PATH");
                        cacheMap.setState(fromURI, CacheItem.CacheState.DOWNLOADING);
                        // Marking it here lets the matching end event count it through isPending
                        // even after its tag stops being current.
                        markPending(fromURI);
                        broadcastDownloading(fromURI, toPath);
                    }
            }
            if ("com.mivorio.dev27966.app202621.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.FROM_URI");
                String toPath;
                if (fromURI != null && fromURI.length() > 0) {
                    // AudioCacheUpdater, when it records the download in another file, plays and
                    // announces it as it reports back.
                    String handOverPath = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.TO_PATH");
                    // For example, tag "b" while "a" is current, with a non-empty path: handedOver
                    // is true, and both autoplay and the DOWNLOADED broadcast are left to the
                    // updater's SAVED handling.
                    boolean handedOver = !current && cacheFilename != null && cacheFilename.length() > 0
                            && handOverPath != null && handOverPath.length() > 0;
                    if (current || cacheMap.hasItem(fromURI)) {
                        toPath = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.TO_PATH");
                        cacheMap.setDownloaded(fromURI, true);
                        cacheMap.setState(fromURI, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev27966.app202621.extra.AUTOPLAY", false);
                        if (autoplay && !handedOver) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev27966.app202621.extra.AUTOPLAY_INTENT");
                            if (playIntent != null)
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                        }
                        // Checked before the URI is removed below, since isPending needs the
                        // entry.
                        if (current || isPending(fromURI))
                            endedDownloads++;
                        // The URI is removed even when this event is not counted, so a later
                        // updater result for it only broadcasts.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        if (!handedOver)
                            broadcastDownloaded(fromURI, toPath);
                        // Ending the last counted download saves the map if it changed and leaves
                        // the foreground. stopForeground(true) also removes the notification.
                        if (endedDownloads > 0) {
                            pendingOperations--;
                            if (pendingOperations <= 0) {
                                pendingOperations = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is forwarded to AudioCacheUpdater
                    // with all of this broadcast's extras, including AUTOPLAY and AUTOPLAY_INTENT.
                    // This happens even when the current map also knew the URI.
                    if (!current) {
                        toPath = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.TO_PATH");
                        if (cacheFilename != null && cacheFilename.length() > 0 &&
                                fromURI != null && fromURI.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent update = new Intent("com.mivorio.dev27966.app202621.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) update.putExtras(intent.getExtras());
                            update.putExtra("com.mivorio.dev27966.app202621.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            // KEY and PATH carry the URI and the saved path under the names that
                            // AudioCacheUpdaterReceiver reads back.
                            update.putExtra("com.mivorio.dev27966.app202621.extra.KEY", fromURI);
                            update.putExtra("com.mivorio.dev27966.app202621.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }

                }
            }
            if ("com.mivorio.dev27966.app202621.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0)
                    if (current || cacheMap.hasItem(fromURI)) {
                        // Both counts default to 0 when absent.
                        long progress = intent.getLongExtra("com.mivorio.dev27966.app202621.extra.PROGRESS_BYTES", 0L);
                        long bytes = intent.getLongExtra("com.mivorio.dev27966.app202621.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.TO_PATH");
                        // Shows only the last path segment. For example, "/data/cache/abc.mp3"
                        // becomes "abc.mp3", and a path with neither '/' nor '\\' is shown whole.
                        String filename = "";
                        if (toPath != null) {
                            filename = toPath;
                            int index = filename.lastIndexOf('/');
                            if (index < 0) index = filename.lastIndexOf('\\');
                            if (index >= 0) filename = filename.substring(index + 1);
                        }

                        Notification notification;
                        notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) bytes, (int) progress, false)
                                .build();

                        // The same id as startForegroundOperation, so this updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
            }
            if ("com.mivorio.dev27966.app202621.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0)
                    if (current || cacheMap.hasItem(fromURI) || isPending(fromURI)) {
                        // The state is set only where the current map holds the record or the tag
                        // is current.
                        if (current || cacheMap.hasItem(fromURI))
                            cacheMap.setState(fromURI, CacheItem.CacheState.CANCELLED);
                        if (current || isPending(fromURI))
                            endedDownloads++;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if (endedDownloads > 0) {
                            pendingOperations--;
                            if (pendingOperations <= 0) {
                                pendingOperations = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
            }
            if ("com.mivorio.dev27966.app202621.FileDownloader.broadcast.ERROR".equals(action)) {
                String message;
                String fromURI = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0)
                    if (current || cacheMap.hasItem(fromURI) || isPending(fromURI)) {
                        if (current || cacheMap.hasItem(fromURI))
                            cacheMap.setState(fromURI, CacheItem.CacheState.ERROR);
                        message = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is sent in the FILE extra of the ERROR
                        // broadcast. Otherwise a bare error is sent.
                        if (message != null && message.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev27966.app202621.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev27966.app202621.extra.FILE", message);
                            broadcastManager.sendBroadcast(broadcast);
                        } else
                            broadcastError();
                        if (current || isPending(fromURI))
                            endedDownloads++;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if (endedDownloads > 0) {
                            pendingOperations--;
                            if (pendingOperations <= 0) {
                                pendingOperations = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
            }
        }
    }

    /**
     * Receives the outcome of handing a download over to AudioCacheUpdater for a cache file other
     * than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev27966.app202621.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev27966.app202621.extra.AUTOPLAY", false);
                    // Autoplay runs here for handed-over downloads, since the downloader receiver
                    // skips it when handedOver is true.
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev27966.app202621.extra.AUTOPLAY_INTENT");
                        if (playIntent != null)
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                    }
                    // The downloader receiver usually has already removed the key, and then only
                    // the broadcast is sent. The counter falls here only when the key is still
                    // pending.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        broadcastDownloaded(key, path);
                        pendingOperations--;
                        if (pendingOperations <= 0) {
                            pendingOperations = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(key, path);
                }
            } else if ("com.mivorio.dev27966.app202621.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                    pendingOperations--;
                    if (pendingOperations <= 0) {
                        pendingOperations = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev27966.app202621.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                    pendingOperations--;
                    if (pendingOperations <= 0) {
                        pendingOperations = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Sent when the downloader reports that a download has begun, for an event the current map
     * accepts.
     */
    void broadcastDownloading(String fromURI, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev27966.app202621.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev27966.app202621.extra.FROM_URI", fromURI);
        broadcast.putExtra("com.mivorio.dev27966.app202621.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Only outcomes for the name in savingFilename count. Each one clears it, so the next save of
     * that name can start, and then runs the deferred load in pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev27966.app202621.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The receipt time is recorded, so only changes after this moment count as
                    // unsaved.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev27966.app202621.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev27966.app202621.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }


    /**
     * Rebroadcasts a finished save to the rest of the app under the AudioCache action.
     */
    void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev27966.app202621.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev27966.app202621.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * The order matters. broadcastManager must exist before any receiver is registered, and the
     * channel must exist before any foreground notification is posted under "audio_cache".
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. Low importance keeps the download
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an Audio Channel
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // Setting notification channel settings
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing or AudioCacheMap.EMPTY map, then attaches statusListener, which the
        // field initializer could not set.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        cacheMap.statusListener = statusListener;

        // Every registration uses Intent.CATEGORY_DEFAULT, which each broadcast here and in the
        // workers adds, so the filters match.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app202621.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev27966.app202621.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev27966.app202621.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev27966.app202621.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app202621.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app202621.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev27966.app202621.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app202621.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Reset to "" so the equals checks start with no save in progress.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app202621.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev27966.app202621.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev27966.app202621.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app202621.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Reset to "" so the equals checks start with no load in progress.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app202621.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev27966.app202621.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app202621.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are removed first, so no result arrives while the service is torn down.
     * savingFilename is cleared before saveIfChanged, so a save still in progress does not block
     * this last one. startSaver registers the map in the static registry, so the saver can still
     * reach it after the field is cleared.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (cacheMap != null) {
            // The map may still be held in the registry, so detaching both listeners stops it from
            // calling into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Only forwards to the base class; the in-memory map is kept.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Requires a non-null intent with a non-null action. START and SET_ITEM change nothing, but
     * START still brings the service up. The other actions map onto the public methods.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev27966.app202621.AudioCache.action.START")) {
            // Starts the service. Performs nothing
        } else if (action.equals("com.mivorio.dev27966.app202621.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file. With no current file
            // either, saveFile receives the empty name and startSaver ignores it.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // Without ONLY_IF_CHANGED the save always starts. With it, the save starts only when
            // hasUnsavedChanges is true.
            if (!intent.getBooleanExtra("com.mivorio.dev27966.app202621.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                saveFile(filename);
        } else if (action.equals("com.mivorio.dev27966.app202621.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // loadFile ignores an empty name and a name already loading.
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev27966.app202621.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("com.mivorio.dev27966.app202621.AudioCache.action.DOWNLOAD")) {
            // The boolean result is not returned to the caller. Outcomes reach the app only as
            // broadcasts.
            enqueueDownload(intent.getStringExtra("com.mivorio.dev27966.app202621.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev27966.app202621.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev27966.app202621.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev27966.app202621.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev27966.app202621.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev27966.app202621.extra.FROM_URI"));
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it, unless
        // start requests are still pending.
        return START_NOT_STICKY;
    }


    /**
     * Only forwards to the base class; removing the task stops neither the service nor downloads
     * in progress.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes later binds call onRebind instead of onBind.
        return true;
    }

}
