/*
 * Deletes one path on an AsyncTask worker thread and passes the outcome to a callback on the main
 * thread.
 */
package com.mivorio.dev137436.app217046;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on the main thread whether it is gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteFileCallback {
        void onResult(boolean deleted);
    }

    private final DeleteFileCallback callback;

    public DeleteFileTask(DeleteFileCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; any further arguments are ignored.
        final File file = new File(paths[0]);
        // A file that vanished meanwhile counts as deleted.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Called on the main thread, so the callback may touch views directly.
        callback.onResult(deleted);
    }
}
