package com.mivorio.dev137436.app217046;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an item's audio (an asset under AUDIO_FOLDER, or a remote file) to the shared Ringtones,
 * Notifications or Alarms folder, registers it with the media store and makes it the default sound
 * of that RingtoneManager type. The outcome is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev137436.app217046.SetRingtoneService.";
    private static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            File folder = Environment.getExternalStoragePublicDirectory(
                    type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES);
            File target = new File(folder, Uri.parse(item.uri).getLastPathSegment());
            if (item.isAsset()) {
                folder.mkdirs();
                try (InputStream in = getAssets().open(intent.getStringExtra(AUDIO_FOLDER) + "/" + item.uri);
                     OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[16 * 1024];
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                    }
                }
            } else {
                HttpDownloader.saveToFile(
                        HttpDownloader.openConnection(item.uri, "audio/*", null, 30000, 60000), target, null);
            }

            // An earlier row for the same file is replaced, so setting one sound twice leaves one.
            String path = target.getAbsolutePath();
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            ContentResolver resolver = getContentResolver();
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : target.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri)));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri mediaUri = resolver.insert(table, values);
            if (mediaUri == null) {
                throw new IOException("the media store refused " + target);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, mediaUri);
        } catch (IOException | RuntimeException e) {
            // SecurityException (no WRITE_SETTINGS or storage permission) lands here too.
            e.printStackTrace();
            result = "ERROR";
        }
        sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
    }
}
