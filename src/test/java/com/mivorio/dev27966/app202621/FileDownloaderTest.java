/*
 * Calls FileDownloader.onHandleIntent directly against a LocalHttpServer. It checks the broadcast
 * sequence and the file left in a temporary folder. The cases are a plain download, a cancel by
 * URI while the server holds the response, a cancel with no extras, a missing target path, and a
 * response type listed as unacceptable.
 */
package com.mivorio.dev27966.app202621;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    static final String PREFIX = "com.mivorio.dev27966.app202621.";
    static final String B = PREFIX + "FileDownloader.broadcast.";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Broadcasts broadcasts = Broadcasts.listen(B + "DOWNLOADING", B + "PROGRESS", B + "DOWNLOADED", B + "CANCELLED", B + "ERROR");

    private Intent request(String url, File to) {
        Intent intent = new Intent().putExtra(PREFIX + "extra.FROM_URI", url);
        // A null target leaves TO_PATH out, the case the error test relies on.
        if (to != null)
            intent.putExtra(PREFIX + "extra.TO_PATH", to.getAbsolutePath());
        return intent;
    }

    @Test
    public void downloadsIntoTheFolderAndReportsEachStep() throws Exception {
        byte[] body = "a short sound".getBytes();
        try (LocalHttpServer server = new LocalHttpServer("audio/mpeg", body, false)) {
            FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
            downloader.onHandleIntent(request(server.url("/tone.mp3"), folder.getRoot()));
        }
        // The short body arrives in one PROGRESS step, so exactly these three broadcasts come, in
        // this order.
        assertEquals(Arrays.asList(B + "DOWNLOADING", B + "PROGRESS", B + "DOWNLOADED"), broadcasts.actions());
        // The file is named after the URL's last path segment inside the target folder.
        File file = new File(folder.getRoot(), "tone.mp3");
        assertEquals(file.getAbsolutePath(), broadcasts.last(B + "DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(body.length, broadcasts.last(B + "PROGRESS").getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cancelForItsUriEndsARunningDownload() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer("audio/mpeg", new byte[100], true)) {
            String url = server.url("/long.mp3");
            FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
            // The download runs on its own thread because the server withholds the response until
            // release is counted down, which leaves the test thread free to cancel.
            Thread worker = new Thread(() -> downloader.onHandleIntent(request(url, folder.getRoot())));
            worker.start();
            // Waits until the request has reached the server, so the cancel lands while the
            // download is in progress.
            assertTrue(server.requested.await(10, TimeUnit.SECONDS));
            downloader.onStartCommand(new Intent(PREFIX + "FileDownloader.action.CANCEL").putExtra(PREFIX + "extra.FROM_URI", url), 0, 1);
            // Releasing the held response lets the worker's connection finish so the cancelled
            // download can end; the join is bounded at ten seconds.
            server.release.countDown();
            worker.join(10000);
        }
        assertTrue(broadcasts.actions().contains(B + "CANCELLED"));
        assertFalse(broadcasts.actions().contains(B + "DOWNLOADED"));
        assertFalse(new File(folder.getRoot(), "long.mp3").exists());

        // A cancel without extras cancels whatever runs, and its queued copy is no request.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        Intent cancelAll = new Intent(PREFIX + "FileDownloader.action.CANCEL");
        downloader.onStartCommand(cancelAll, 0, 1);
        // The same intent is then handled as the queued work an IntentService would receive; it
        // must not be treated as a download request that broadcasts ERROR.
        downloader.onHandleIntent(cancelAll);
        assertFalse(broadcasts.actions().contains(B + "ERROR"));
    }

    @Test
    public void unacceptableTypeAndMissingTargetEndInError() throws Exception {
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // No server is started for this URL and no target is given; the ERROR broadcast must carry
        // a message.
        downloader.onHandleIntent(request("http://127.0.0.1:1/x.mp3", null));
        assertNotNull(broadcasts.last(B + "ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));

        try (LocalHttpServer server = new LocalHttpServer("text/html", "<html/>".getBytes(), false)) {
            Intent intent = request(server.url("/page.mp3"), folder.getRoot())
                    .putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new java.util.ArrayList<>(Arrays.asList("text/html")));
            downloader.onHandleIntent(intent);
        }
        // The HTML response fails only after DOWNLOADING, so the type is checked once the response
        // has come in, and no partial file is kept.
        assertEquals(Arrays.asList(B + "ERROR", B + "DOWNLOADING", B + "ERROR"), broadcasts.actions());
        assertFalse(new File(folder.getRoot(), "page.mp3").exists());
    }
}
