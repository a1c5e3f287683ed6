package com.obnomex.p4p;

/**
 * A {@link P4PAsyncTask} without parameters or progress that reports success or failure.
 */
public abstract class P4PSimpleAsyncTask extends P4PAsyncTask<Void, Void, Boolean> {

    protected abstract Boolean doInBackground();

    @Override
    protected final Boolean doInBackground(Void... params) {
        return doInBackground();
    }

    @Override
    protected void onPostExecute(Boolean result) {
    }
}
