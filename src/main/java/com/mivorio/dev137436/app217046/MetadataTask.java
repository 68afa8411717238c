package com.mivorio.dev137436.app217046;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks the radio screens keep (to cancel them with the progress dialog or
 * in onDestroy): {@link StreamMetadataTask} reads a Shoutcast stream's stats, {@link
 * AssetMetadataTask} and {@link RemoteMetadataTask} read a file's tags. Results are delivered on
 * the main thread; a cancelled task delivers no result.
 *
 * @param <Params> what the task is started with (a stream or file URI, an asset's descriptor)
 * @param <Result> what it produces ({@link TrackMetadata} for streams, {@link TrackInfo} for files)
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * The stream contract: stats of a live stream, or an error code of {@link StreamMetadataTask}.
     * Exactly one method is called per task.
     */
    interface Callback {
        /** The task was cancelled before it could deliver. */
        void onCancelled();

        /** No stats: one of the StreamMetadataTask.ERROR_* codes. */
        void onError(int code);

        /** The parsed status page; never null. */
        void onSuccess(TrackMetadata metadata);
    }
}
