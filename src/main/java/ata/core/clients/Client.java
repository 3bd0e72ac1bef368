/*
 * Declares the calls that every API client answers: JSON, binary and JSON-body requests, with each
 * overload adding params and then headers. The three default methods build on the Bundle overload
 * of performRemoteCall. Each wraps the caller's callback in a BaseRemoteManager callback that
 * turns the JSON object into a model, a model list or a bare success before the caller sees it.
 */
package ata.core.clients;

import android.os.Bundle;

import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

import java.io.InputStream;
import java.util.Map;

import org.json.JSONObject;

/**
 * A client of the game's API: the plain, media and OAuth session clients all answer these calls.
 */
public interface Client {
    void performRemoteCall(String path, RemoteClient.Callback<JSONObject> callback);

    void performRemoteCall(String path, Bundle params, RemoteClient.Callback<JSONObject> callback);

    void performRemoteCall(String path, Bundle params, Map<String, String> headers, RemoteClient.Callback<JSONObject> callback);

    void performBinaryRemoteCall(String path, RemoteClient.Callback<InputStream> callback);

    void performBinaryRemoteCall(String path, Bundle params, RemoteClient.Callback<InputStream> callback);

    void performBinaryRemoteCall(String path, Bundle params, Map<String, String> headers, RemoteClient.Callback<InputStream> callback);

    /**
     * Unlike the other overloads, headers come before params here, and params are a plain map
     * rather than a Bundle.
     */
    void performJSONRemoteCall(String path, Map<String, String> headers, Map<String, ?> params, RemoteClient.Callback<JSONObject> callback);

    /**
     * The whole response is parsed into one model of modelClass.
     */
    default <T extends Model> void performModelRemoteCall(String path, Bundle params, RemoteClient.Callback<T> callback, Class<T> modelClass) {
        performRemoteCall(path, params, new BaseRemoteManager.ModelCallback<T>(callback, modelClass));
    }

    /**
     * The response's "array" is parsed into a list of modelClass.
     */
    default <T extends Model> void performListRemoteCall(String path, Bundle params, RemoteClient.Callback<ImmutableList<T>> callback, Class<T> modelClass) {
        // When the response goes through JsonRemoteClientDelegate, a response that is a bare JSON
        // array arrives wrapped as an object under the "array" key, the key that this list
        // callback reads.
        performRemoteCall(path, params, new BaseRemoteManager.ModelListCallback<T>(callback, modelClass));
    }

    /**
     * The response is only judged success or failure.
     */
    default void performEmptyRemoteCall(String path, Bundle params, RemoteClient.Callback<Void> callback) {
        performRemoteCall(path, params, new BaseRemoteManager.VoidCallback(callback));
    }
}
