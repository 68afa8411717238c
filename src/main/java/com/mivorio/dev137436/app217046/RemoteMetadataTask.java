/*
 * Reads an audio file's tags on a background thread with MediaMetadataRetriever and passes the
 * resulting TrackInfo to the listener on the main thread. Every failure, including an empty uris
 * array, yields an empty TrackInfo, so the listener always gets a value.
 */
package com.mivorio.dev137436.app217046;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote (or local) audio file given by its URI off the main thread and hands
 * them to its {@link TrackInfoListener}.
 */
final class RemoteMetadataTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    RemoteMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // The variant with headers takes a URI; setDataSource(String) takes only a file path.
                retriever.setDataSource(uris[0], new HashMap<String, String>());
                return TrackInfo.read(retriever);
            } finally {
                // Released in finally, which runs before the catch below, so the retriever is
                // freed even when setDataSource or reading throws.
                retriever.release();
            }
        } catch (IOException | RuntimeException e) {
            // setDataSource throws IllegalArgumentException for a URI it cannot open or read.
            e.printStackTrace();
            return new TrackInfo();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfoLoaded(trackInfo);
    }
}
