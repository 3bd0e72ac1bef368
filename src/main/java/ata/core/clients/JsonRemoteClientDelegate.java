/*
 * Turns an HTTP response into the Result that RemoteClientDelegate passes to the JSON callback.
 * The body is read as UTF-8, parsed as any JSON value and then judged by status code. Values that
 * are not objects are wrapped in an object, so callbacks always see a JSONObject. Every server
 * failure and every non-empty success goes through hooked, so the response hooks run just before
 * the callback.
 */
package ata.core.clients;

import android.content.Context;

import ata.core.util.ErrorMessage;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Judges a JSON response: 200 is a success carrying the object (single values wrapped under
 * "int", "boolean", "array" or "string"), any other status a ServerFailure. The response hooks
 * see every JSON object received before the callback does.
 */
class JsonRemoteClientDelegate extends RemoteClientDelegate<JSONObject> {
    public JsonRemoteClientDelegate(final Context context, final RemoteClient.Callback<JSONObject> callback,
            final RemoteClient client) {
        super(context, callback, client);
    }

    @Override
    protected Result processResponse(final HttpResponse response) throws IOException {
        final int statusCode = response.getStatusLine().getStatusCode();
        // A missing entity counts as an empty body, which then becomes JSONObject.NULL.
        final String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
        Object value;
        try {
            value = body.trim().isEmpty() ? JSONObject.NULL : new JSONTokener(body).nextValue();
        } catch (JSONException e) {
            // Unparsable text is only an error on status 200; on any other status the raw body
            // still serves as the failure message below.
            if (statusCode == 200) {
                return new FailureResult(ErrorMessage.PARSE.getMessage(), e);
            }
            value = JSONObject.NULL;
        }

        if (statusCode != 200) {
            final JSONObject json = value instanceof JSONObject ? (JSONObject) value : new JSONObject();
            // Example: status 500 with {"exception":"Banned"} fails with message "Banned", while
            // status 503 with an HTML page fails with the whole page text as its message and an
            // empty object as its data.
            final String message = json.has("exception") ? json.optString("exception") : body;
            return hooked(json, new FailureResult(new RemoteClient.ServerFailure(message, json, statusCode)));
        }

        // A body of nothing or null is a success without a result.
        if (value == JSONObject.NULL) {
            // Returned without going through hooked, so no response hook sees an empty success.
            return new SuccessResult(null);
        }

        final JSONObject json;
        try {
            // Example: a body of 42 becomes {"int":42}. A body of 3.5 parses as a Double, and a
            // whole number too large for an int parses as a Long, so both end in the
            // INVALID_RESPONSE branch.
            if (value instanceof Integer) {
                json = new JSONObject().put("int", value);
            } else if (value instanceof Boolean) {
                json = new JSONObject().put("boolean", value);
            } else if (value instanceof JSONArray) {
                json = new JSONObject().put("array", value);
            } else if (value instanceof String) {
                json = new JSONObject().put("string", value);
            } else if (value instanceof JSONObject) {
                json = (JSONObject) value;
            } else {
                return new FailureResult(ErrorMessage.INVALID_RESPONSE.getMessage(), null);
            }
        } catch (JSONException e) {
            return new FailureResult(ErrorMessage.INVALID_RESPONSE.getMessage(), e);
        }
        return hooked(json, new SuccessResult(json));
    }

    /**
     * Dispatches the response hooks on the thread that passes the result on, then passes it; a hook
     * that cannot read its data turns the result into that failure.
     */
    private Result hooked(final JSONObject json, final Result result) {
        // The hooks run when passToCallback is called, not while the response is processed, and
        // always before the wrapped result is passed on.
        return new Result() {
            @Override
            public void passToCallback() {
                try {
                    ResponseHooks.dispatch(json);
                } catch (RemoteClient.FriendlyException e) {
                    new FailureResult(e.makeFailure()).passToCallback();
                    return;
                }
                result.passToCallback();
            }
        };
    }
}
