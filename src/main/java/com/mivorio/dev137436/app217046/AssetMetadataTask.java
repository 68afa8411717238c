/*
 * Reads an asset's media tags through MediaMetadataRetriever in doInBackground and delivers the
 * resulting TrackInfo to the listener in onPostExecute. The nested finally blocks release the
 * retriever first and then close the descriptor, whether reading succeeded or not. Any IO or
 * runtime failure becomes an empty TrackInfo, so the listener always receives an object.
 */
package com.mivorio.dev137436.app217046;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file (opened by the screen with AssetManager.openFd) off the main
 * thread and hands them to its {@link TrackInfoListener}. The task closes the descriptor.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used; any others passed to execute are ignored.
        AssetFileDescriptor afd = descriptors[0];
        try {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // An asset is a slice of the APK: the retriever gets the slice's offset and length.
                    retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    return TrackInfo.read(retriever);
                } finally {
                    retriever.release();
                }
            } finally {
                afd.close();
            }
        } catch (IOException | RuntimeException e) {
            // setDataSource throws IllegalArgumentException for data it cannot read as media.
            e.printStackTrace();
            // The failure path still returns a TrackInfo, so onPostExecute always has one to hand
            // on.
            return new TrackInfo();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfoLoaded(trackInfo);
    }
}
