package ata.core.clients;

import android.content.Context;
import android.net.NetworkInfo;

import ata.core.ATAApplication;
import ata.core.util.DebugLog;
import ata.core.util.ErrorMessage;

import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Performs work for a {@link RemoteClient} in the background.
 */
abstract class RemoteClientDelegate<T> {
    final protected RemoteClient.Callback<T> callback;
    final private Context context;
    final private RemoteClient remoteClient;

    /**
     * Creates a new delegate.
     *
     * @param context      The context in which to perform this task. Note that the Task will keep a strong reference to this context until the task is completed.
     * @param callback     The callback which should be passed the result of the HTTP call.
     * @param remoteClient remote client
     */
    public RemoteClientDelegate(Context context, RemoteClient.Callback<T> callback, RemoteClient remoteClient) {
        this.context = context;
        this.callback = callback;
        this.remoteClient = remoteClient;
    }

    /**
     * Perform the RemoteClient's work in the background.
     *
     * @param params a list of parameters that have already been loaded into
     */
    protected Result doWork(RemoteTaskParams... params) {
        // Exactly one parameter set is expected; zero or several are reported as an internal
        // failure with no exception attached, before any URL is built.
        if (params.length != 1) {
            return new FailureResult(ErrorMessage.INTERNAL.getMessage(), null);
        }

        RemoteTaskParams taskArgs = params[0];

        HttpUriRequest request;

        final String completeURL = remoteClient.assembleCompleteURL(taskArgs.path);

        // The full URL is logged through DebugLog at verbose level, so anything carried in the
        // path or query string ends up in that log.
        DebugLog.v(RemoteClient.TAG, String.format(Locale.US, "COMPLETE URL IS: %s", completeURL));

        // do request upon the correct HTTP method
        switch (remoteClient.method) {
            case GET:
                request = new HttpGet(completeURL);
                break;
            case POST:
                HttpPost postRequest = new HttpPost(completeURL);

                // attach the prepared HTTP entity to the request
                postRequest.setEntity(taskArgs.entity);

                request = postRequest;
                break;
            default:
                return new FailureResult(ErrorMessage.INTERNAL.getMessage(), new IOException("Invalid Method"));
        }

        // add any additional headers to this request
        remoteClient.addHeadersToRequest(request, taskArgs.headers);

        // The generated client instance to use
        HttpClient client;

        // Determine which production or development client to use
        if (ATAApplication.sharedApplication.metaData.realm().equals("prod")) {
            client = remoteClient.getProductionInstance(context, remoteClient.port);
        } else {
            client = remoteClient.getDevelopmentInstance(context, remoteClient.port);
        }

        // check our access to the internet, if it is not present, notify the caller
        final NetworkInfo info = remoteClient.connectionManager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network at all and is treated the same as a
        // network that is unavailable or not connected.
        if (info == null || !info.isAvailable() || !info.isConnected()) {
            return new FailureResult(new RemoteClient.Failure(ErrorMessage.NO_INTERNET.getMessage()));
        }

        HttpResponse response;

        try {
            // make the actual HTTP call, using the generated Http Client too
            response = FirebasePerfHttpClient.execute(client, request);

            // processResponse runs inside the try block, so an IOException thrown while parsing is
            // reported as a connection failure, just like a transport error.
            return processResponse(response);
        } catch (HttpResponseException e) {
            DebugLog.e(RemoteClient.TAG, e.getLocalizedMessage(), e);

            return new FailureResult(ErrorMessage.INVALID_RESPONSE.getMessage(), e);
        } catch (IOException e) {
            // detect socket timeouts and stifle their logging
            // on non-connected networks, receiving "TimeoutException"s on the test device is just a way of life
            if (!(e instanceof SocketTimeoutException) && !(e instanceof ConnectTimeoutException))
                DebugLog.e(RemoteClient.TAG, e.getLocalizedMessage(), e);

            return new FailureResult(ErrorMessage.CONNECTION.getMessage(), e);
        }
    }

    /**
     * Given the raw HTTP response from the server, this function should extract the response into a java form as necessary, and then return it
     *
     * @return the finalized object of the response data
     */
    protected abstract Result processResponse(HttpResponse response) throws IOException;

    /**
     * Calls the callback with the result of the a successful HTTP call.
     *
     * @param result the Object representing the result of the call, which is not necessarily the same as the HttpResponse.
     */
    protected void onPostExecute(Result result) {
        // Runs on whatever thread the task framework uses for post-execute, which is where the
        // Result hands its value to the callback.
        result.passToCallback();
    }

    /**
     * Should call the correct callback method and pass an object of type T
     * Necessary for generating the sort of objects we can throw on {@link android.os.Handler}s.
     */
    interface Result {
        /**
         * Implementations read the delegate's callback field, so a Result only makes sense for the
         * delegate instance that created it.
         */
        void passToCallback();
    }

    /**
     * Used to pass the Failure of {@link RemoteClientTask} through {@link android.os.Handler}s, so that
     * we don't need to access the callback outside of the UI thread.
     */
    final class FailureResult implements Result {
        final RemoteClient.Failure failure;

        FailureResult(final CharSequence friendlyErrorMessage, final Throwable throwable) {
            this(new RemoteClient.Failure(friendlyErrorMessage, throwable));
        }

        FailureResult(final RemoteClient.Failure failure) {
            this.failure = failure;
        }

        @Override
        public void passToCallback() {
            // A null callback means the caller did not ask for a result, so the failure is
            // silently dropped.
            if (callback != null) {
                callback.onFailure(failure);
            }
        }
    }

    /**
     * Used to pass results of {@link RemoteClientTask} through {@link android.os.Handler}s, so that
     * we don't need to access the callback outside of the UI thread.
     */
    class SuccessResult implements Result {
        final T result;

        SuccessResult(T result) {
            this.result = result;
        }

        @Override
        public void passToCallback() {
            // A FriendlyException thrown by onSuccess is turned into an onFailure call, so one
            // callback can receive both notifications for the same result.
            try {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            } catch (RemoteClient.FriendlyException e) {
                if (callback != null) {
                    callback.onFailure(e.makeFailure());
                }
            }
        }
    }
}
