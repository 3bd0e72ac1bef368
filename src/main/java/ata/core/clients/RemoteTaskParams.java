package ata.core.clients;

import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

/**
 * Simple, generic wrapper to a couple of parameters we need to send down to the Task and delegate.
 */
class RemoteTaskParams {
    /**
     * Used only by POST requests; GET requests ignore it.
     */
    public HttpEntity entity;
    public RemoteClient.Callback<JSONObject> callback;
    /**
     * May be null; this is passed unchanged to addHeadersToRequest.
     */
    public Map<String, String> headers;
    /**
     * A path that is combined with the base URL by assembleCompleteURL.
     */
    public String path;
}
