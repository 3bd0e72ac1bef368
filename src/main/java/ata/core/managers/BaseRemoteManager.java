/*
 * Holds the remote client for manager subclasses and supplies callbacks that turn raw server
 * responses into typed results. ChainCallback is the common pattern: it takes a JSONObject, calls
 * the subclass's chain method to pull out a value (nothing, an int, a boolean, a model, or a list
 * or map of models) and forwards that value to a wrapped callback. Failures pass straight through,
 * and JSON errors become a FriendlyException. ByteArrayCallback instead buffers a stream in
 * process and reports the bytes or the read error in onSuccess.
 */
package ata.core.managers;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.meta.JSONObjects;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.ErrorMessage;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for remote managers. Provides callback classes for chaining
 * of responses and translation.
 */
public class BaseRemoteManager {
    protected Client client;

    public BaseRemoteManager(Client client) {
        this.client = client;
    }

    /**
     * Shortcut to translate strings
     *
     * @param key messages format
     * @param objs parameters format
     * @return the formatted string
     */
    public String tr(int key, Object... objs) {
        // Looks up the string resource by id on the shared application and fills its MessageFormat
        // placeholders from objs.
        return MessageFormat.format(ATAApplication.sharedApplication.getString(key), objs);
    }

    /**
     * Callback that reads the response stream into a byte array and sends success or failure
     * to encapsulated wrapped callback.
     */
    public static class ByteArrayCallback implements RemoteClient.ProcessingCallback<InputStream> {
        /**
         * Both fields are filled by process and read later by onSuccess, so process must run first
         * for the same response.
         */
        private byte[] result;
        private Exception failure;

        private final RemoteClient.Callback<byte[]> callback;

        public ByteArrayCallback(RemoteClient.Callback<byte[]> callback) {
            this.callback = callback;
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            callback.onFailure(failure);
        }

        @Override
        public void process(InputStream input) {
            // Copies the stream in 1024-byte chunks until read returns -1, and the buffer grows as
            // needed. For example, a 2500-byte body takes reads of 1024, 1024 and 452 bytes.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
            byte[] chunk = new byte[1024];
            try {
                int read;
                while ((read = input.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                }
            } catch (IOException e) {
                // An IOException stops the copy but is only remembered here; the partial bytes are
                // still stored, and onSuccess turns the saved error into a FriendlyException.
                failure = e;
            }
            result = buffer.toByteArray();
        }

        @Override
        public void onSuccess(InputStream is) throws RemoteClient.FriendlyException {
            if (failure != null) {
                throw new RemoteClient.FriendlyException(
                        ErrorMessage.INVALID_RESPONSE.getMessage(), failure);
            } else {
                callback.onSuccess(result);
            }
        }
    }

    public static abstract class ChainCallback<T> implements RemoteClient.Callback<JSONObject> {
        final RemoteClient.Callback<T> callback;

        public ChainCallback(RemoteClient.Callback<T> callback) {
            this.callback = callback;
        }

        private ChainCallback() {
            callback = null;
        }

        public abstract T chain(JSONObject result) throws RemoteClient.FriendlyException, JSONException;

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            if (callback != null) {
                callback.onFailure(failure);
            }
        }

        @Override
        public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
            try {
                // chain runs even when there is no callback, so its parsing errors still surface.
                // A FriendlyException from chain propagates unchanged, while a JSONException is
                // wrapped below with the invalid-response message.
                T chainResult = chain(result);
                // Only pass result to callback if it exists
                if (callback != null) {
                    callback.onSuccess(chainResult);
                }
            } catch (JSONException e) {
                throw new RemoteClient.FriendlyException(ErrorMessage.INVALID_RESPONSE.getMessage(), e);
            }
        }
    }

    public static class VoidCallback extends ChainCallback<Void> {
        public VoidCallback(RemoteClient.Callback<Void> callback) {
            super(callback);
        }

        @Override
        public Void chain(JSONObject result) {
            // Ignores the response body and forwards null, so the wrapped callback learns only
            // that the call succeeded.
            return null;
        }
    }

    public static class IntegerCallback extends ChainCallback<Integer> {
        public IntegerCallback(RemoteClient.Callback<Integer> callback) {
            super(callback);
        }

        @Override
        public Integer chain(JSONObject result) throws RemoteClient.FriendlyException, JSONException {
            // Expects an integer under the "int" key; if the key is missing or its value is not
            // numeric, a JSONException is thrown and reported as an invalid response.
            return result.getInt("int");
        }
    }

    public static class RealBooleanCallback extends ChainCallback<Boolean> {
        public RealBooleanCallback(RemoteClient.Callback<Boolean> callback) {
            super(callback);
        }

        @Override
        public Boolean chain(JSONObject result) throws RemoteClient.FriendlyException, JSONException {
            // Forwards the value under the "boolean" key as it is, unlike BooleanCallback, which
            // turns false into an error.
            return result.getBoolean("boolean");
        }
    }

    public static class BooleanCallback extends ChainCallback<Void> {
        final CharSequence falseReceivedMessage;

        public BooleanCallback(RemoteClient.Callback<Void> callback, CharSequence failureMessage) {
            super(callback);
            this.falseReceivedMessage = failureMessage;
        }

        @Override
        public Void chain(JSONObject result) throws JSONException, RemoteClient.FriendlyException {
            // throw if false
            if (!result.getBoolean("boolean")) {
                // A false answer becomes a FriendlyException carrying the caller's message, so the
                // wrapped callback gets onSuccess only for true, with a null value.
                throw new RemoteClient.FriendlyException(falseReceivedMessage);
            }

            return null;
        }
    }

    public static class ModelCallback<T extends Model> extends ChainCallback<T> {
        final Class<T> modelClass;

        public ModelCallback(RemoteClient.Callback<T> callback, Class<T> modelClass) {
            super(callback);
            this.modelClass = modelClass;
        }

        private ModelCallback(RemoteClient.Callback<T> callback) {
            super(callback);
            modelClass = null;
        }

        @Override
        public T chain(JSONObject result) throws ModelException {
            // Builds the model from the whole response object for the stored class by delegating
            // to Model.create.
            return Model.create(modelClass, result);
        }
    }

    public static class ModelListCallback<T extends Model> extends ChainCallback<ImmutableList<T>> {
        final String jsonKey;
        final Class<T> modelClass;

        // Uses the default "array" key
        public ModelListCallback(RemoteClient.Callback<ImmutableList<T>> callback, Class<T> modelClass) {
            this(callback, "array", modelClass);
        }

        public ModelListCallback(RemoteClient.Callback<ImmutableList<T>> callback, String listKey, Class<T> modelClass) {
            super(callback);
            this.modelClass = modelClass;
            this.jsonKey = listKey;
        }

        private ModelListCallback(RemoteClient.Callback<ImmutableList<T>> callback) {
            super(callback);
            modelClass = null;
            jsonKey = null;
        }

        @Override
        public ImmutableList<T> chain(JSONObject result) throws JSONException, ModelException {
            // Reads the array under the configured key, for example {"array": [...]} with the
            // default. A missing key or a value that is not an array throws JSONException, and
            // JSONObjects.buildImmutableList turns each element into modelClass.
            JSONArray modelArray = result.getJSONArray(jsonKey);
            return JSONObjects.buildImmutableList(modelArray, null, modelClass);
        }
    }

    public static class ModelMapCallback<K, T extends Model>
            extends ChainCallback<ImmutableMap<K, T>> {

        final Class<T> modelClass;
        final Class<K> keyClass;

        public ModelMapCallback(RemoteClient.Callback<ImmutableMap<K, T>> callback,
                                Class<K> keyClass,
                                Class<T> modelClass) {
            super(callback);
            this.keyClass = keyClass;
            this.modelClass = modelClass;
        }

        @Override
        public ImmutableMap<K, T> chain(JSONObject result)
                throws RemoteClient.FriendlyException, JSONException {
            // Builds the map from the whole response object, not from a nested key, by passing
            // keyClass and modelClass to JSONObjects.buildImmutableMap.
            return JSONObjects.buildImmutableMap(result, null, keyClass, modelClass);
        }
    }
}
