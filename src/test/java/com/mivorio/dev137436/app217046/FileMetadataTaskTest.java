package com.mivorio.dev137436.app217046;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** AssetMetadataTask and RemoteMetadataTask hand the file's tags to their TrackInfoListener. */
@RunWith(RobolectricTestRunner.class)
public class FileMetadataTaskTest {

    static final class Recorder implements TrackInfoListener {
        TrackInfo trackInfo;
        int calls;

        @Override
        public void onTrackInfoLoaded(TrackInfo trackInfo) {
            this.trackInfo = trackInfo;
            calls++;
        }
    }

    @After
    public void tearDown() {
        ShadowMediaMetadataRetriever.reset();
        DataSource.reset();
    }

    private static void tag(DataSource source, String title, String artist, String album, String year, String genre) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
    }

    private static void finish(MetadataTask<?, ?> task) throws Exception {
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTagsAreReadFromTheDescriptorsSlice() throws Exception {
        File file = File.createTempFile("asset", ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        tag(DataSource.toDataSource(afd.getFileDescriptor(), 16, 32), "Clip", "Band", "Record", "2008", "Rock");
        Recorder recorder = new Recorder();

        AssetMetadataTask task = new AssetMetadataTask(recorder);
        task.execute(afd);
        finish(task);

        assertEquals("Clip", recorder.trackInfo.title);
        assertEquals("Band", recorder.trackInfo.artist);
        assertEquals("Record", recorder.trackInfo.album);
        assertEquals("2008", recorder.trackInfo.year);
    }

    @Test
    public void anUnreadableFileGivesEmptyTagsNotNull() throws Exception {
        String uri = "http://127.0.0.1:8765/files/broken.wav";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri), new IllegalArgumentException("not media"));
        Recorder recorder = new Recorder();

        RemoteMetadataTask task = new RemoteMetadataTask(recorder);
        task.execute(uri);
        finish(task);

        assertNotNull(recorder.trackInfo);
        assertEquals("", recorder.trackInfo.title);
        assertEquals("", recorder.trackInfo.artist);
        assertEquals("", recorder.trackInfo.year);
    }
}
