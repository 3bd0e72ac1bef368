/*
 * Loader for a list of models. The base loader performs the remote call, and this subclass wraps
 * its delivering callback in a list callback. That callback reads the JSON array under the default
 * "array" key and builds an immutable list of the given model class.
 */
package ata.core.loaders;

import android.content.Context;
import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

import org.json.JSONObject;

/**
 * Loads a list of models from the server
 *
 * @param <M> model to load.
 */
public class ModelListLoader<M extends Model> extends AbstractModelLoader<M, ImmutableList<M>> {

    public ModelListLoader(Context context, Client remoteClient, String path, Class<M> modelClass) {
        super(context, remoteClient, path, modelClass);
    }

    public ModelListLoader(Context context, Client remoteClient, String path, Bundle params, Class<M> modelClass) {
        super(context, remoteClient, path, params, modelClass);
    }

    @Override
    protected RemoteClient.Callback<JSONObject> wrapIntoJSONCallback(
            RemoteClient.Callback<ImmutableList<M>> callback,
            Class<M> modelClass
    ) {
        return new BaseRemoteManager.ModelListCallback<>(callback, modelClass);
    }
}
