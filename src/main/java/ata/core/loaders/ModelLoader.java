/*
 * Loader for a single model. The base loader runs the remote call once until it is reset, and this
 * subclass turns the JSON response into one instance of the model class by wrapping the delivering
 * callback in a model callback.
 */
package ata.core.loaders;

import android.content.Context;
import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;

import org.json.JSONObject;

/**
 * Loads a single model from the server
 *
 * @param <M> model to load.
 */
public class ModelLoader<M extends Model> extends AbstractModelLoader<M, M> {

    public ModelLoader(Context context, Client remoteClient, String path, Class<M> modelClass) {
        super(context, remoteClient, path, modelClass);
    }

    public ModelLoader(Context context, Client remoteClient, String path, Bundle params, Class<M> modelClass) {
        super(context, remoteClient, path, params, modelClass);
    }

    @Override
    protected RemoteClient.Callback<JSONObject> wrapIntoJSONCallback(
            RemoteClient.Callback<M> callback,
            Class<M> modelClass
    ){
        return new BaseRemoteManager.ModelCallback<>(callback, modelClass);
    }
}
