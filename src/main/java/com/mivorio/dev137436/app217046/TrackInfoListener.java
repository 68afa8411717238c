package com.mivorio.dev137436.app217046;

/**
 * The file contract: receives the tags {@link AssetMetadataTask} and {@link RemoteMetadataTask}
 * read, on the main thread. Nothing is delivered when the task was cancelled.
 */
interface TrackInfoListener {
    /**
     * @param trackInfo the file's tags; never null (a file whose tags cannot be read gives a
     *                  TrackInfo with every field empty)
     */
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
