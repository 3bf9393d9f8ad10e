package com.pellevia.loansinsurance;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then tells the callback on the main
 * thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface Callback
    {
        void onComplete(boolean status);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        callback.onComplete(deleted);
    }
}
