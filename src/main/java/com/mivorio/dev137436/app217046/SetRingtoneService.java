/*
 * Works through each request on the IntentService worker thread. It opens the audio as a stream,
 * inserts a new row into the external audio media store, copies the bytes into it and makes the
 * new URI the system default for the requested type. Any exception turns the result into ERROR,
 * and exactly one package-limited broadcast is sent per request.
 */
package com.mivorio.dev137436.app217046;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Adds an item's audio (an asset under AUDIO_FOLDER, or a remote file) to the media store's
 * Ringtones, Notifications or Alarms folder and makes it the default sound of that RingtoneManager
 * type. The outcome is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The extras and the result broadcast share this prefix, so the broadcast actions are PREFIX +
     * "RINGTONE_SET" and PREFIX + "ERROR".
     */
    private static final String PREFIX = "com.mivorio.dev137436.app217046.SetRingtoneService.";
    private static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A request without a type is treated as a ringtone; the type also picks the folder and
        // the IS_* flags below.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            // Assets are opened as AUDIO_FOLDER + "/" + uri; other items are downloaded with
            // timeouts of 30000 and 60000 ms. A missing item throws here and ends as ERROR.
            InputStream in = item.isAsset()
                    ? getAssets().open(intent.getStringExtra(AUDIO_FOLDER) + "/" + item.uri)
                    : HttpDownloader.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
            try {
                ContentValues values = new ContentValues();
                // The display name is the URI's last path segment, and the MIME type comes from
                // that URI's extension; it is null when the extension is unknown.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri)));
                // Notification maps to Notifications and alarm to Alarms; every other type,
                // ringtone included, maps to Ringtones.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        (type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                        : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                        : Environment.DIRECTORY_RINGTONES) + "/");
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                ContentResolver resolver = getContentResolver();
                Uri mediaUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // With no row created, the copy and the default change are skipped and ERROR is
                // broadcast.
                if (mediaUri == null) {
                    throw new IOException("the media store refused " + item.uri);
                }
                OutputStream out = resolver.openOutputStream(mediaUri);
                try {
                    FileUtils.copy(in, out);
                } finally {
                    out.close();
                }
                // Reached only after the copy finished, so a failed copy leaves the default sound
                // unchanged.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, mediaUri);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // SecurityException (no WRITE_SETTINGS) lands here too.
            e.printStackTrace();
            result = "ERROR";
        }
        sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
    }
}
