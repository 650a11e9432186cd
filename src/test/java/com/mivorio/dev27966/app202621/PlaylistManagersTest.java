/*
 * Runs the same expand, save and load cycle against each of the seven playlist manager services,
 * calling their onHandleIntent synchronously. It checks the broadcasts, the shared playlist each
 * keeps behind its static setter and getter, and the STALE status for an old file. A second test
 * covers a missing file and an EXPAND with no base playlist.
 */
package com.mivorio.dev27966.app202621;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    static final String PREFIX = "com.mivorio.dev27966.app202621.";
    /**
     * E prefixes the extras every manager reads; unlike the action and broadcast prefixes built
     * below, it is the same for all screens.
     */
    static final String E = PREFIX + "PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * EXPAND from the arrays, which the player of the base playlist takes, and save, LOAD the
     * file back, then LOAD it once it is stale.
     */
    private void expandSaveLoad(String screen, Class<? extends IntentService> manager, Consumer<Playlist> setShared,
                                Supplier<Playlist> getShared) throws Exception {
        String b = PREFIX + "Audio" + screen + ".PlaylistManager.broadcast.";
        String a = PREFIX + "Audio" + screen + ".PlaylistManager.action.";
        Broadcasts broadcasts = Broadcasts.listen(b + "PLAYLIST_LOADED", b + "PLAYLIST_NOT_LOADED", b + "PLAYLIST_SAVED", b + "PLAYLIST_EXPANDED", b + "ERROR");
        String filename = "Audio" + screen + "_playlist.json";
        IntentService service = Robolectric.buildService(manager).create().get();
        // onHandleIntent is protected in IntentService, so it is reached by reflection, which runs
        // each request on the test thread with its result ready at once.
        java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);

        Playlist.Builder builder = new Playlist.Builder(app);
        builder.key = "Audio" + screen + "/test";
        // The base playlist, keyed by screen, is made the shared playlist and handed to a player,
        // so the test can check that the player moves onto the expanded one.
        setShared.accept(builder.build());
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        player.setPlaylist(getShared.get());
        android.content.res.Resources res = app.getResources();
        String arrays = "Audio19389_track_";
        // Every manager expands the same Audio19389 arrays, looked up by name, and saves the
        // result to its own JSON file.
        handle.invoke(service, new Intent(a + "EXPAND")
                .putExtra(E + "FILES_RES_ID", res.getIdentifier(arrays + "files", "array", app.getPackageName()))
                .putExtra(E + "TITLES_RES_ID", res.getIdentifier(arrays + "titles", "array", app.getPackageName()))
                .putExtra(E + "DESCRIPTIONS_RES_ID", res.getIdentifier(arrays + "descriptions", "array", app.getPackageName()))
                .putExtra(E + "TRACK_TYPES_RES_ID", res.getIdentifier(arrays + "types", "array", app.getPackageName()))
                .putExtra(E + "FILENAME", filename)
                .putExtra(E + "SAVE_AFTER_EXPANDING", true));
        // The screen number is the assertion message, telling which manager failed; exactly
        // EXPANDED then SAVED must arrive.
        assertEquals(screen, Arrays.asList(b + "PLAYLIST_EXPANDED", b + "PLAYLIST_SAVED"), broadcasts.actions());
        Playlist expanded = getShared.get();
        assertEquals(res.getStringArray(res.getIdentifier(arrays + "files", "array", app.getPackageName())).length, expanded.size());
        // Idling the main looper runs any posted work before checking that the player holds the
        // very same expanded object.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(screen, expanded, player.getPlaylist());

        setShared.accept(null);
        handle.invoke(service, new Intent(a + "LOAD").putExtra(E + "FILENAME", filename));
        // With the shared playlist cleared, LOAD must rebuild it from the file; its broadcast is
        // the third of the run, and the result must match the expanded playlist.
        assertEquals(b + "PLAYLIST_LOADED", broadcasts.actions().get(2));
        assertTrue(screen, expanded.matches(getShared.get()));

        File file = app.getFileStreamPath(filename);
        // Backdates the file by two days, 2 x 86400000 ms, so the next LOAD reports NOT_LOADED
        // with status STALE instead of loading it.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        handle.invoke(service, new Intent(a + "LOAD").putExtra(E + "FILENAME", filename));
        Intent notLoaded = broadcasts.last(b + "PLAYLIST_NOT_LOADED");
        assertEquals(screen, "STALE", notLoaded.getStringExtra(E + "STATUS"));
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsItsPlaylist() throws Exception {
        expandSaveLoad("19389", Audio19389_PlaylistManager.class, Audio19389_PlaylistManager::setCurrentPlaylist, Audio19389_PlaylistManager::getCurrentPlaylist);
        expandSaveLoad("19390", Audio19390_PlaylistManager.class, Audio19390_PlaylistManager::setLoadedPlaylist, Audio19390_PlaylistManager::getLoadedPlaylist);
        expandSaveLoad("19391", Audio19391_PlaylistManager.class, Audio19391_PlaylistManager::setPlaylist, Audio19391_PlaylistManager::getPlaylist);
        expandSaveLoad("19634", Audio19634_PlaylistManager.class, Audio19634_PlaylistManager::setCurrentPlaylist, Audio19634_PlaylistManager::getCurrentPlaylist);
        expandSaveLoad("19636", Audio19636_PlaylistManager.class, Audio19636_PlaylistManager::setCurrentPlaylist, Audio19636_PlaylistManager::getCurrentPlaylist);
        expandSaveLoad("19637", Audio19637_PlaylistManager.class, Audio19637_PlaylistManager::setCurrentPlaylist, Audio19637_PlaylistManager::getCurrentPlaylist);
        // Each manager expands the bundled tones alone; the screen tests expand the remote playlist.
        expandSaveLoad("19638", Audio19638_PlaylistManager.class, Audio19638_PlaylistManager::setSharedPlaylist, Audio19638_PlaylistManager::getSharedPlaylist);
    }

    @Test
    public void missingFileIsNotFoundAndExpandWithoutABaseIsAnError() throws Exception {
        String b = PREFIX + "Audio19638.PlaylistManager.broadcast.";
        Broadcasts broadcasts = Broadcasts.listen(b + "PLAYLIST_NOT_LOADED", b + "ERROR");
        Audio19638_PlaylistManager service = Robolectric.buildService(Audio19638_PlaylistManager.class).create().get();
        // missing.json was never written, so the load ends in NOT_FOUND.
        service.onHandleIntent(Audio19638_PlaylistManager.createLoadIntent(app, "missing.json"));
        assertEquals("NOT_FOUND", broadcasts.last(b + "PLAYLIST_NOT_LOADED").getStringExtra(E + "STATUS"));

        Audio19638_PlaylistManager.setSharedPlaylist(null);
        // EXPAND with no extras and no shared base playlist fails with ERROR_EXPANDING, both in
        // the broadcast and in the status the manager keeps.
        service.onHandleIntent(new Intent(PREFIX + "Audio19638.PlaylistManager.action.EXPAND"));
        assertEquals("ERROR_EXPANDING", broadcasts.last(b + "ERROR").getStringExtra(E + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio19638_PlaylistManager.getStatus(app));
    }
}
