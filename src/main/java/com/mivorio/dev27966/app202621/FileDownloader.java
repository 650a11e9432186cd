/*
 * Queued background service that downloads one URL at a time to a file or a directory and reports
 * each stage as a local broadcast. onHandleIntent reads the request extras into volatile fields
 * shared with onStartCommand. It then calls downloadFile, which holds a Wi-Fi lock, broadcasts
 * DOWNLOADING and hands the transfer to FileFetcher with a ProgressListener that sends PROGRESS
 * and returns the cancel flag. Afterwards onHandleIntent broadcasts CANCELLED or DOWNLOADED, and
 * failures broadcast ERROR. CANCEL intents act in onStartCommand by setting the cancel flags on
 * the service and the live listener. broadcastManager is set in onCreate, and every broadcast
 * depends on it.
 */
package com.mivorio.dev27966.app202621;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * The URI and timestamp of the job in progress, written on the worker thread and read by
     * onStartCommand to decide whether a CANCEL applies to it.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Replaced at the start of each download, so a cancel reaches only the transfer currently
     * running.
     */
    ProgressListener progressListener;
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads a file.
     * Actions: DOWNLOADING, ERROR
     *
     * @param  fromUri       Direct link to the file that should be downloaded
     * @param  toPath        Path to save the file into, or its parent directory
     * @param  acceptHeader  When not null, it will be used as value of Accept header of requests
     * @param  overwrite     When true, if the file exists, it will be overwritten
     * @return File           Downloaded file, or null on error
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        // Stays null when either argument is null, so the caller then gets no DOWNLOADED
        // broadcast.
        File file = null;
        if (fromUri != null && toPath != null)
        {
                file = new File(toPath);
                // For a directory, the name is guessed from the URL alone, since no content
                // disposition or MIME type is passed.
                if (file.isDirectory())
                {
                    String filename = URLUtil.guessFileName(fromUri, null, null);
                    if (filename == null)
                        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                    file = new File(file, filename);
                }
                // With overwrite false and an existing file, nothing is fetched and the existing
                // file is returned, so onHandleIntent still broadcasts DOWNLOADED for it.
                if (overwrite || !file.exists())
                {
                    WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                            .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                    try
                    {
                        if (wifiLock != null)
                        {
                            // Not reference counted, so a single release frees the lock however
                            // often it was acquired.
                            wifiLock.setReferenceCounted(false);
                            try
                            {
                                wifiLock.acquire();
                            }
                            catch (UnsupportedOperationException e)
                            {
                                // A lock that cannot be acquired is only logged; the download goes
                                // ahead without it.
                                e.printStackTrace();
                            }
                        }
                        String savePath = file.getAbsolutePath();
                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev27966.app202621.FileDownloader.broadcast.DOWNLOADING");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The caller's extras are copied so receivers can match the broadcast to
                        // the request they sent.
                        if (sourceIntent != null)
                            intent.putExtras(sourceIntent.getExtras());
                        intent.putExtra("com.mivorio.dev27966.app202621.extra.FROM_URI", fromUri);
                        intent.putExtra("com.mivorio.dev27966.app202621.extra.TO_PATH", savePath);
                        broadcastManager.sendBroadcast(intent);
                        // A new listener per download carries a copy of the request intent into
                        // every PROGRESS broadcast.
                        progressListener = new ProgressListener(fromUri, new Intent(sourceIntent));
                        FileFetcher.fetch(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        broadcastError(fromUri, e.getMessage(), sourceIntent);
                        // ERROR has already been broadcast, and a null result keeps onHandleIntent
                        // from also sending DOWNLOADED.
                        file = null;
                    }
                    finally
                    {
                        // Released in finally so the lock is dropped on success, IOException or
                        // any other exception.
                        if (wifiLock != null && wifiLock.isHeld())
                            wifiLock.release();
                    }
                }
        }
        return file;
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app202621.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent);
        intent.putExtra("com.mivorio.dev27966.app202621.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app202621.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent);
        intent.putExtra("com.mivorio.dev27966.app202621.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev27966.app202621.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because every broadcast method uses it and onCreate runs before any intent is
        // delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	   
    @Override
    public void onDestroy() {
        // Also stops the listener from sending further PROGRESS broadcasts, and reportProgress
        // hands that flag back to FileFetcher.
        cancelled = true;
        if (progressListener != null)
            this.progressListener.cancelled = true;
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time.
     */
    @Override

    /**
     * Downloads a file.
     * Actions: DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
     *
     * @param  intent        Following parameters in an Intent bundle extra must be provided:
     * @param  fromUri       Direct link to the file that should be downloaded
     * @param  toPath        Path to save the file into, or its parent directory
     * @access protected
     */
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand.
        if ("com.mivorio.dev27966.app202621.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        fromUri = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.FROM_URI");
        // A missing timestamp reads as 0, which turns off the timestamp test in onStartCommand.
        timestamp = intent.getLongExtra("com.mivorio.dev27966.app202621.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev27966.app202621.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev27966.app202621.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        	return;
        }
        File resultFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancel that arrived during the fetch wins over the result, so CANCELLED is sent in
        // place of DOWNLOADED.
        if (cancelled)
        {
            broadcastCancelled(fromUri, intent);
            return;
        }
        if (resultFile != null)
        {
            String savePath = resultFile.getAbsolutePath(); 
            Intent resultIntent = new Intent();
            resultIntent.setAction("com.mivorio.dev27966.app202621.FileDownloader.broadcast.DOWNLOADED");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                resultIntent.putExtras(intent.getExtras());
            resultIntent.putExtra("com.mivorio.dev27966.app202621.extra.FROM_URI", fromUri);
            resultIntent.putExtra("com.mivorio.dev27966.app202621.extra.TO_PATH", savePath);
            broadcastManager.sendBroadcast(resultIntent);
        }
    }

	   
    /**
     * Runs on the thread that delivers start commands, not on the worker, so it can flag a
     * download that is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev27966.app202621.FileDownloader.action.CANCEL")) {
                    String fromUriFilter = intent.getStringExtra("com.mivorio.dev27966.app202621.extra.FROM_URI");
                    long timestampFilter = intent.getLongExtra("com.mivorio.dev27966.app202621.extra.TIMESTAMP", 0L);
                    boolean filterValid = true;
                    // A cancel stamped earlier than the running job is ignored when both stamps
                    // are non-zero: with the current job at 1000, a cancel at 900 is dropped,
                    // while one at 1000 or 1200 goes through.
                    if ((timestampFilter != 0L) && (this.timestamp != 0L) && (timestampFilter < this.timestamp))
                        filterValid = false;
                    // A CANCEL without a URI stops whatever is running; an empty URI cancels
                    // nothing, and any other URI must equal the current one and pass the timestamp
                    // test.
                    if ((fromUriFilter == null) || ((fromUriFilter.length() > 0) && (fromUriFilter.equals(fromUri)) && filterValid)) 
                    {
                        cancelled = true;
                        if (this.progressListener != null)
                            this.progressListener.cancelled = true;
                        broadcastCancelled(fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // The intent is still passed on and queued, including a CANCEL, which onHandleIntent skips.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges FileFetcher to broadcasts: it keeps the total size FileFetcher reports and turns
     * each progress call into a PROGRESS intent.
     */
    final class ProgressListener implements FileFetcher.ProgressCallback {

        private String fromUri;
        volatile boolean cancelled;
        private Intent sourceIntent;
        private long totalBytes;

        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, with 2 MiB as a floor: a 100 MiB file gives 5,242,880
            // bytes, while a 10 MiB file or an unknown total of 0 gives 2,097,152.
            return Math.max((int)(totalBytes * 0.05d), 2048 * 1024);
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev27966.app202621.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null)
                    intent.putExtras(sourceIntent.getExtras());
                intent.putExtra("com.mivorio.dev27966.app202621.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev27966.app202621.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.mivorio.dev27966.app202621.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            // The return value tells FileFetcher whether a cancel has been requested; once it has,
            // no more PROGRESS broadcasts are sent.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

}
