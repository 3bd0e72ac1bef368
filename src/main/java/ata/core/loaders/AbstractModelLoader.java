package ata.core.loaders;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.Loader;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.meta.Model;

import org.json.JSONObject;

/**
 * Servers as a basic class for loading a model
 * or a collection of models from the server
 * using client.
 *
 * @param <M> the type of model
 * @param <R> the result type of the loader
 */
public abstract class AbstractModelLoader<M extends Model, R> extends Loader<LoadingResult<R>> {
    private final Client remoteClient;
    private final String path;
    private final Bundle params;
    private final Class<M> modelClass;
    /**
     * Guards against starting a second remote call for every onStartLoading until onReset clears
     * it.
     */
    private boolean loadingStarted = false;

    public AbstractModelLoader(Context context, Client remoteClient, String path, Class<M> modelClass){
        this(context, remoteClient, path, null, modelClass);
    }

    public AbstractModelLoader(Context context, Client remoteClient, String path, Bundle params, Class<M> modelClass) {
        super(context);
        this.remoteClient = remoteClient;
        this.path = path;
        this.params = params;
        this.modelClass = modelClass;
    }

    protected abstract RemoteClient.Callback<JSONObject> wrapIntoJSONCallback(
            RemoteClient.Callback<R> callback,
            Class<M> modelClass
    );

    @Override
    protected void onReset() {
        super.onReset();
        loadingStarted = false;
    }

    /**
     * Start loading from the server, once until the loader is reset.
     */
    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // A later start before a reset delivers nothing new and relies on the result already
        // delivered.
        if(!loadingStarted){
            RemoteClient.Callback<R> callback = new RemoteClient.Callback<R>() {
                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    // Every failure delivers the same shared fail instance, which carries no
                    // failure details.
                    deliverResult(LoadingResult.<R>fail());
                }

                @Override
                public void onSuccess(R data) throws RemoteClient.FriendlyException {
                    deliverResult(LoadingResult.success(data));
                }
            };
            // The subclass decides how the JSON response is turned into R, either one model or a
            // list.
            remoteClient.performRemoteCall(path, params, wrapIntoJSONCallback(callback, modelClass));
            // This is set only after the call is issued, so a call that throws leaves the loader
            // able to retry.
            loadingStarted = true;
        }
    }
}
