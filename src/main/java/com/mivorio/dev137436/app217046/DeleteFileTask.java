package com.mivorio.dev137436.app217046;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports on the main thread whether all of them
 * are gone.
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
        if (paths == null || paths.length == 0) {
            return Boolean.FALSE;
        }
        boolean deleted = true;
        for (String path : paths) {
            if (path == null || path.length() == 0) {
                deleted = false;
                continue;
            }
            final File file = new File(path);
            // A file that vanished meanwhile counts as deleted.
            if (!file.delete() && file.exists()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onResult(deleted != null && deleted);
        }
    }
}
