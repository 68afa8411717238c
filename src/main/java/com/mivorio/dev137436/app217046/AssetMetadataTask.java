package com.mivorio.dev137436.app217046;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of an asset file (opened by the screen with AssetManager.openFd) off the main
 * thread and hands them to its {@link TrackInfoListener}. The task closes the descriptor.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private static final String TAG = "AssetMetadataTask";

    private final TrackInfoListener listener;

    AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        try (AssetFileDescriptor afd = descriptors[0];
             MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // An asset is a slice of the APK: the retriever gets the slice's offset and length.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (IOException | RuntimeException e) {
            // setDataSource throws IllegalArgumentException for data it cannot read as media.
            Log.w(TAG, "Cannot read the asset's tags", e);
            return new TrackInfo();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfoLoaded(trackInfo);
    }
}
