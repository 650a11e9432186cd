/*
 * Runs on IntentService's worker thread. onHandleIntent reads the item, the folder and the sound
 * type from the intent extras, builds MediaStore columns that flag only that type, and gets the
 * bytes through open and copy. Where the file lands depends on the SDK level: either a public
 * directory chosen by directory, or a MediaStore entry under that relative path. The resulting uri
 * becomes the default for the type. The outcome goes out as a local broadcast: RINGTONE_SET on
 * success, or ERROR carrying the exception's message.
 */
package com.mivorio.dev27966.app202621;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's ringtone, notification or alarm sound: copies it to shared storage,
 * registers it in MediaStore and sets it as that type's default.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Shared prefix of the intent extra keys and of both broadcast actions.
     */
    private static final String PREFIX = "com.mivorio.dev27966.app202621.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra falls back to a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            // A null item or a live stream is rejected before any file work; the message names the
            // sound type, for example the notification label for TYPE_NOTIFICATION.
            if (item == null || item.type.isLiveStream())
                throw new IOException(getString(R.string.unable_to_set_live_stream, getString(typeName(type))));
            // The file name is the URL's last path segment, for example "audio/song.mp3" gives
            // "song.mp3". It serves as both the display name and the target file name.
            String name = Uri.parse(item.url).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Only the flag for the chosen type is true; the other two are stored as false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            // Before Android 10 the file is copied into the shared folder and registered by path;
            // from 10 on MediaStore makes the entry and the file is written through it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File dir = Environment.getExternalStoragePublicDirectory(directory(type));
                // An existing directory is kept as is; mkdirs failing is reported as missing
                // external storage.
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new IOException(getString(R.string.unable_to_set_no_external_storage, getString(typeName(type))));
                File file = new File(dir, name);
                // copy closes both the source and the file stream, even when reading or writing
                // fails.
                copy(open(item, folder), new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // insert can return null, which the check after the branch turns into an error.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            } else {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory(type));
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // Without an entry nothing is written, and the null uri is reported below.
                if (uri != null)
                    copy(open(item, folder), getContentResolver().openOutputStream(uri));
            }
            if (uri == null)
                throw new IOException(getString(R.string.unable_to_set_no_external_storage, getString(typeName(type))));
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(new Intent(PREFIX + "RINGTONE_SET"));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcast(new Intent(PREFIX + "ERROR").putExtra("com.mivorio.dev27966.app202621.extra.ERROR_MESSAGE", e.getMessage()));
        }
    }

    /**
     * Any type other than notification or alarm gets the ringtones directory.
     */
    private static String directory(int type) {
        return type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
    }

    /**
     * An asset is looked up under the folder when one is given, for example folder "sounds" and
     * url "a.mp3" open "sounds/a.mp3". A shareable URL is downloaded, and anything else is read as
     * a local file path.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset())
            return getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
        if (item.hasShareableUrl())
            return new URL(item.url).openStream();
        return new FileInputStream(item.url);
    }

    /**
     * Takes ownership of both streams: try-with-resources closes them on return or failure.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream source = in; OutputStream target = out) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = source.read(buffer)) != -1)
                target.write(buffer, 0, read);
        }
    }

    /**
     * Uses the same type mapping as directory and gives the label used in error messages.
     */
    private static int typeName(int type) {
        return type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone;
    }

    private void broadcast(Intent intent) {
        // A receiver's filter must list the DEFAULT category to match this intent.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
