/*
 * Drives AudioCacheService directly under Robolectric. Each test gets the service through its
 * binder, hands it intents with onStartCommand and idles the main looper. It then runs by hand the
 * FileDownloader, AudioCacheLoader and AudioCacheSaver services it started. Finally it checks item
 * states, files, broadcasts and the foreground notification. The cache maps sit in a static
 * registry keyed by file name, so setUp clears the default entry and tests that must reload from
 * disk clear it again in between.
 */
package com.mivorio.dev27966.app202621;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    static final String PREFIX = "com.mivorio.dev27966.app202621.";
    /**
     * B prefixes the cache service's broadcast actions, and all five are listened for from the
     * moment the test instance is built, so no broadcast the service sends is lost.
     */
    static final String B = PREFIX + "AudioCache.broadcast.";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Broadcasts broadcasts = Broadcasts.listen(B + "DOWNLOADED", B + "DELETED", B + "SAVED", B + "LOADED", B + "ERROR");

    @Before
    public void setUp() {
        // Points java.io.tmpdir at the rule's folder, which JUnit deletes after each test, so
        // anything created through the default temp location does not outlive the test.
        System.setProperty("java.io.tmpdir", folder.getRoot().getAbsolutePath());
        // The cache map registry is static and outlives each test, so the default file's entry is
        // cleared to keep one test's items out of the next.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private AudioCacheService start() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // The instance is taken from the binder's serviceRef, so tests act on the reference the
        // service hands to its clients.
        return (AudioCacheService) ((ServiceBinder) service.onBind(new Intent())).serviceRef.get();
    }

    private void send(AudioCacheService service, Intent intent) {
        // Start id 1 is passed on every call; idling the main looper then runs whatever the
        // service posted, its local broadcasts included, before the test asserts.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AudioCacheService downloaded(String url) throws Exception {
        AudioCacheService service = start();
        send(service, new Intent(PREFIX + "AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url));
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(url).state);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Runs the FileDownloader the service started, so the returned service has either finished
        // the download or failed it.
        StartedServices.runNext(FileDownloader.class);
        return service;
    }

    @Test
    public void downloadFetchesIntoTheCacheAndPlays() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer("audio/wav", "tone".getBytes(), false)) {
            String url = server.url("/tone.wav");
            AudioCacheService service = start();
            Intent play = new Intent(app, AudioService.class).setAction(PREFIX + "audio.action.PLAY");
            send(service, new Intent(PREFIX + "AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url)
                    .putExtra(PREFIX + "extra.AUTOPLAY", true)
                    .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)));
            StartedServices.runNext(FileDownloader.class);

            CacheItem item = service.getCacheItem(url);
            assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
            assertTrue(item.available);
            assertTrue(new File(service.getCacheDirectory(), item.fileName).exists());
            assertEquals(service.getFilePath(url), broadcasts.last(B + "DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
            // The autoplay PendingIntent was sent once the file was downloaded, so the next
            // started service is the PLAY request for AudioService.
            assertEquals(PREFIX + "audio.action.PLAY", StartedServices.next().getAction());
            assertTrue(shadowOf(service).isForegroundStopped());

            // Asking again for a file already downloaded starts no service and does not put the
            // service back in the foreground.
            send(service, new Intent(PREFIX + "AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url));
            assertNull(StartedServices.next());
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer("audio/wav", "tone".getBytes(), false)) {
            String url = server.url("/tone.wav");
            AudioCacheService service = downloaded(url);
            String path = service.getFilePath(url);
            send(service, new Intent(PREFIX + "AudioCache.action.DELETE").putExtra(PREFIX + "extra.FROM_URI", url));
            StartedServices.settle();
            assertFalse(new File(path).exists());
            assertFalse(service.isDownloaded(url));
            assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
            assertEquals(path, broadcasts.last(B + "DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        }
    }

    @Test
    public void failedDownloadIsAnError() throws Exception {
        AudioCacheService service = downloaded("http://127.0.0.1:1/gone.wav");
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem("http://127.0.0.1:1/gone.wav").state);
        assertNotNull(broadcasts.last(B + "ERROR").getStringExtra(PREFIX + "extra.FILE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** Runs the started services in order, and gives how many PLAY requests were among them. */
    private int runStartedServicesCountingPlays() throws Exception {
        int plays = 0;
        // Takes started intents until none is left. AudioService intents are only counted, and any
        // other component is run as an IntentService found by its class name. A class that is not
        // an IntentService makes asSubclass throw ClassCastException.
        for (Intent next; (next = StartedServices.next()) != null; ) {
            if (AudioService.class.getName().equals(next.getComponent().getClassName()))
                plays++;
            else
                StartedServices.run(Class.forName(next.getComponent().getClassName()).asSubclass(IntentService.class), next);
        }
        return plays;
    }

    @Test
    public void downloadsForTheCacheFileSwitchedFromEndOnce() throws Exception {
        AudioCacheService service = start();
        service.setCurrentFile("audio_cache.dat");
        StartedServices.runNext(AudioCacheLoader.class);
        // The download is queued while audio_cache.dat is current, and the current file changes
        // before the downloader runs. The URL must still stop being pending, and the service must
        // still leave the foreground.
        send(service, new Intent(PREFIX + "AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", "http://127.0.0.1:1/gone.wav"));
        service.setCurrentFile("other_cache.dat");
        runStartedServicesCountingPlays();
        assertFalse(service.isPending("http://127.0.0.1:1/gone.wav"));
        assertTrue(shadowOf(service).isForegroundStopped());

        try (LocalHttpServer server = new LocalHttpServer("audio/wav", "tone".getBytes(), false)) {
            String url = server.url("/tone.wav");
            Intent play = new Intent(app, AudioService.class).setAction(PREFIX + "audio.action.PLAY");
            send(service, new Intent(PREFIX + "AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url)
                    .putExtra(PREFIX + "extra.AUTOPLAY", true)
                    .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)));
            // This request went out while other_cache.dat was current, and audio_cache.dat is made
            // current again before the downloader runs. The single PLAY and single DOWNLOADED
            // counted below show that the finished download is reported once.
            service.setCurrentFile("audio_cache.dat");
            service.setItemStatus(url, CacheItem.CacheState.QUEUED);
            assertEquals(1, runStartedServicesCountingPlays());
            assertEquals(1, Collections.frequency(broadcasts.actions(), B + "DOWNLOADED"));
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void savedCacheLoadsBackAsTheSameMap() throws Exception {
        AudioCacheService first = start();
        first.setCurrentFile("audio_cache.dat");
        StartedServices.runNext(AudioCacheLoader.class);
        // One item gets only a state and another only the availability flag, so the reload checks
        // both kinds of field; the flag is what isDownloaded reports afterwards.
        first.setItemStatus("http://127.0.0.1:1/a.mp3", CacheItem.CacheState.QUEUED);
        first.setItemAvailable("http://127.0.0.1:1/b.mp3", true);
        send(first, new Intent(PREFIX + "AudioCache.action.SAVE_CACHE"));
        StartedServices.runNext(AudioCacheSaver.class);
        assertEquals("audio_cache.dat", broadcasts.last(B + "SAVED").getStringExtra(PREFIX + "extra.FILENAME"));

        // Clearing the registry entry forces the second service to read audio_cache.dat back from
        // disk instead of reusing the map in memory.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService second = start();
        second.setCurrentFile("audio_cache.dat");
        StartedServices.runNext(AudioCacheLoader.class);
        assertNotNull(broadcasts.last(B + "LOADED"));
        assertEquals(CacheItem.CacheState.QUEUED, second.getCacheItem("http://127.0.0.1:1/a.mp3").state);
        assertTrue(second.isDownloaded("http://127.0.0.1:1/b.mp3"));
        assertFalse(second.hasItem("http://127.0.0.1:1/c.mp3"));
    }

    @Test
    public void mergeFoldsAnotherCacheFileIntoTheCurrentOne() throws Exception {
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        old.setState("http://127.0.0.1:1/old.mp3", CacheItem.CacheState.CANCELLED);
        // The old map is written straight to a private app file holding one CANCELLED item.
        try (OutputStream out = app.openFileOutput("Audio19638_cache.dat", 0)) {
            old.write(out);
        }
        AudioCacheService service = start();
        service.setCurrentFile("audio_cache.dat");
        StartedServices.runNext(AudioCacheLoader.class);
        service.setItemStatus("http://127.0.0.1:1/new.mp3", CacheItem.CacheState.READY);
        // A loader is run after the merge call and everything else started is settled. The old
        // item must then join the current map, the new item must stay, and both the other file and
        // its registry entry must be gone.
        service.mergeAndDeleteFile("Audio19638_cache.dat");
        StartedServices.runNext(AudioCacheLoader.class);
        StartedServices.settle();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem("http://127.0.0.1:1/old.mp3").state);
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem("http://127.0.0.1:1/new.mp3").state);
        assertFalse(app.getFileStreamPath("Audio19638_cache.dat").exists());
        assertNull(AudioCacheService.getCacheMap("Audio19638_cache.dat"));
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").hasItem("http://127.0.0.1:1/old.mp3"));
    }
}
