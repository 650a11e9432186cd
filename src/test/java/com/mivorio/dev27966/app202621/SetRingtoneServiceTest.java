/*
 * Robolectric test of SetRingtoneService, run directly through onHandleIntent. A request intent
 * carries an AudioItem and a RingtoneManager type under the service's extra names, and the service
 * answers with a RINGTONE_SET or ERROR broadcast. A bundled asset is copied into external media
 * and becomes the default ringtone only. A live stream is refused with an error message that names
 * the ringtone type.
 */
package com.mivorio.dev27966.app202621;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Every extra and action name the service uses starts with this prefix.
     */
    static final String PREFIX = "com.mivorio.dev27966.app202621.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent request(AudioItem item, int type) {
        return new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item).putExtra(PREFIX + "RINGTONE_TYPE", type);
    }

    @Test
    public void copiedTrackBecomesTheDefaultRingtone() {
        // Listening starts before the service runs, so neither broadcast is missed.
        Broadcasts broadcasts = Broadcasts.listen(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
        // The service is created through Robolectric, but onHandleIntent is called on the test
        // thread, so each request finishes before the asserts run.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        service.onHandleIntent(request(new AudioItem("Tone A", "audio/tone_a4.wav", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_RINGTONE));
        assertNotNull(broadcasts.last(PREFIX + "RINGTONE_SET"));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertTrue(uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        // Only the requested type changes; the alarm default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        service.onHandleIntent(request(new AudioItem("Live", "http://127.0.0.1:1/stream", "", AudioItem.Type.STREAM), RingtoneManager.TYPE_RINGTONE));
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
                broadcasts.last(PREFIX + "ERROR").getStringExtra("com.mivorio.dev27966.app202621.extra.ERROR_MESSAGE"));
    }
}
