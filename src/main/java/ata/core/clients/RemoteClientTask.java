package ata.core.clients;

import ata.core.task.AsyncTask;

/**
 * Performs work for a {@link RemoteClient} in the background.
 */
abstract class RemoteClientTask<T> extends AsyncTask<RemoteTaskParams, Integer, RemoteClientDelegate.Result> {
    /**
     * Declared with a raw type, so the generic T of the task is not checked against the delegate's
     * result type.
     */
    protected RemoteClientDelegate delegate;

    /**
     * Creates a new task.
     */
    RemoteClientTask(RemoteClientDelegate<T> clientDelegate) {
        delegate = clientDelegate;
    }

    /**
     * Perform the RemoteClient's work in the background.
     *
     * @param params a list of parameters that have already been loaded into
     */
    @Override
    protected RemoteClientDelegate.Result doInBackground(RemoteTaskParams... params) {
        // All of the HTTP work and the connectivity check happen on the background thread chosen
        // by AsyncTask.
        return delegate.doWork(params);
    }

    /**
     * Calls the callback with the result of the a successful HTTP call.
     *
     * @param result the Object representing the result of the call, which is not necessarily the same as the HttpResponse.
     */
    protected void onPostExecute(RemoteClientDelegate.Result result) {
        // Forwards to the delegate so the callback is invoked on the thread AsyncTask uses for
        // post-execute.
        delegate.onPostExecute(result);
    }
}
