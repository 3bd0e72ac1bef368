package ata.core.clients;

import android.os.Bundle;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Wraps {@link RemoteClient} and makes calls to a specific ATA server
 */
public class RemoteOAuthClient extends RemoteClient {
    /**
     * The field is public and is read on every call, so changing it affects requests made after
     * the change.
     */
    public String accessToken;
    protected SecretKey secretKey;

    public RemoteOAuthClient(String url, int port, String accessToken, String hmacKey) {
        super(url, port);

        // The HMAC key is stored as the UTF-8 bytes of the given string; a null hmacKey throws a
        // NullPointerException here.
        try {
            this.secretKey = new SecretKeySpec(hmacKey.getBytes("utf-8"), "HmacSHA256");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required on every Java platform, so this wrap into a
            // RuntimeException should never actually be reached.
            throw new RuntimeException(e);
        }

        this.accessToken = accessToken;
    }

    /**
     * Similar to {@link RemoteClient#performBinaryRemoteCall(String, Bundle, java.util.Map, RemoteClient.Callback)}
     * The difference here is that it merges and includes the
     * OAuth token with any headers that are required to make the HTTP call
     */
    @Override
    public void performBinaryRemoteCall(String apiRoute, Bundle params, Map<String, String> currentCallHeaders, final Callback<InputStream> callback) {
        // A null header map is replaced with a new one so the Authorization header can always be
        // added.
        if (currentCallHeaders == null) {
            currentCallHeaders = new HashMap<String, String>();
        }

        // The caller's own map is changed in place, and any Authorization header already in it is
        // overwritten by the bearer token.
        currentCallHeaders.put("Authorization", String.format(Locale.US, "Bearer %s", accessToken));

        super.performBinaryRemoteCall(apiRoute, params, currentCallHeaders, callback);
    }

    /**
     * Similar to {@link RemoteClient#performJSONRemoteCall(String, Map, Map, ata.core.clients.RemoteClient.Callback)}
     * The difference here is that it merges and includes the
     * OAuth token with any headers that are required to make the HTTP call
     */
    @Override
    public void performJSONRemoteCall(final String apiRoute, Map<String, String> currentCallHeaders, final Map<String, ?> postAttachments, Callback<JSONObject> callback) {
        // As with the binary call, a missing map is created, and a map passed in by the caller is
        // changed directly.
        if (currentCallHeaders == null) {
            currentCallHeaders = new HashMap<String, String>();
        }

        currentCallHeaders.put("Authorization", String.format(Locale.US, "Bearer %s", accessToken));

        super.performJSONRemoteCall(apiRoute, currentCallHeaders, postAttachments, callback);
    }

    /**
     * Similar to {@link RemoteClient#performRemoteCall(String, android.os.Bundle, java.util.Map, RemoteClient.Callback)}
     * The difference here is that it merges and includes the
     * OAuth token with any headers that are required to make the HTTP call
     */
    @Override
    public void performRemoteCall(String apiRoute, Bundle params, Map<String, String> currentCallHeaders, final Callback<JSONObject> callback) {
        // add auth into the headers list and defer to base class
        if (currentCallHeaders == null) {
            // prepare initial list
            currentCallHeaders = new HashMap<String, String>();
        }

        // Any existing Authorization entry is replaced; the header is written as "Bearer "
        // followed by the token, formatted with Locale.US.
        currentCallHeaders.put("Authorization", String.format(Locale.US, "Bearer %s", accessToken));
        super.performRemoteCall(apiRoute, params, currentCallHeaders, callback);
    }
}
