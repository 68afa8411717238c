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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies an item's audio to the shared Ringtones, Notifications or Alarms folder, registers it
 * with the media store and makes it the default sound of that RingtoneManager type. The outcome
 * is broadcast as RINGTONE_SET or ERROR (with RINGTONE_TYPE, and ERROR_MESSAGE on failure).
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev137436.app217046.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        try {
            if (item == null || item.uri == null || item.uri.length() == 0) {
                throw new IllegalArgumentException("no audio item");
            }
            String folderName = folderFor(type);
            File folder = Environment.getExternalStoragePublicDirectory(folderName);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("cannot create " + folder);
            }
            String extension = extensionOf(item.uri);
            File target = new File(folder, fileNameFor(item.title, extension));
            copy(openSource(item, intent.getStringExtra(AUDIO_FOLDER)), target);

            Uri mediaUri = register(target, item.title, mimeTypeFor(extension), type);
            if (mediaUri == null) {
                throw new IOException("the media store refused " + target);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, mediaUri);
            sendResult(RINGTONE_SET, type, null);
        } catch (IOException | RuntimeException e) {
            // SecurityException (no WRITE_SETTINGS or storage permission) lands here too.
            e.printStackTrace();
            sendResult(ERROR, type, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private static String folderFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("unknown ringtone type " + type);
        }
    }

    /**
     * An asset is read from the playlist's audio folder ("audio" + "a.mp3" opens "audio/a.mp3");
     * anything else is a content/file URI, a web URL or a plain file path.
     */
    private InputStream openSource(AudioItem item, String audioFolder) throws IOException {
        if (item.isAsset()) {
            String path = item.uri;
            if (audioFolder != null && audioFolder.length() > 0) {
                path = audioFolder + "/" + path;
            }
            return getAssets().open(path);
        }
        Uri uri = Uri.parse(item.uri);
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_FILE.equals(scheme)) {
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("cannot open " + item.uri);
            }
            return in;
        }
        if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            return connection.getInputStream();
        }
        return new FileInputStream(item.uri);
    }

    /** A failed copy removes the partial file. */
    private static void copy(InputStream in, File target) throws IOException {
        try (InputStream source = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = source.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            target.delete();
            throw e;
        }
    }

    /**
     * Replaces any earlier media-store row for the same file, so setting one sound twice leaves
     * one entry.
     */
    private Uri register(File file, String title, String mimeType, int type) {
        String path = file.getAbsolutePath();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return resolver.insert(table, values);
    }

    /** The lower-case extension of the URI's last path segment with its dot, or "". */
    private static String extensionOf(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null) {
            name = uri;
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot).toLowerCase(java.util.Locale.US);
    }

    private static String mimeTypeFor(String extension) {
        String mimeType = extension.length() > 1
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1))
                : null;
        return mimeType != null ? mimeType : "audio/*";
    }

    /** The title with characters unsafe in file names replaced, plus the extension. */
    private static String fileNameFor(String title, String extension) {
        String base = title == null ? "" : title.trim().replaceAll("[^A-Za-z0-9 ._-]", "_");
        if (base.length() == 0 || base.matches("[. ]+")) {
            base = "sound";
        }
        return base + extension;
    }

    private void sendResult(String action, int type, String message) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(RINGTONE_TYPE, type);
        if (message != null) {
            intent.putExtra(ERROR_MESSAGE, message);
        }
        sendBroadcast(intent);
    }
}
