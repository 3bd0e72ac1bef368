/*
 * Wraps the Java-WebSocket client and forwards its open, text, binary, close and error callbacks
 * to one Listener, with extra headers passed in at construction. Callers connect, send and
 * disconnect through this class, and destroy silences the listener by nulling the field every
 * callback reads. Callbacks arrive on the library's own connection thread, not the main thread.
 */
package com.bravotec.android_websockets;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.handshake.ServerHandshake;

/**
 * A websocket client that reports to a listener: connected, each text or binary message,
 * disconnected, errors. After {@link #destroy()} the listener hears nothing more.
 */
public class WebSocketClient {
    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private final org.java_websocket.client.WebSocketClient socket;
    /**
     * Volatile because destroy may run on another thread than the callbacks; the null then becomes
     * visible to them.
     */
    private volatile Listener listener;

    public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
        this.listener = listener;
        // LinkedHashMap keeps the header order; a repeated name keeps only its last value.
        Map<String, String> headers = new LinkedHashMap<>();
        if (extraHeaders != null) {
            for (BasicNameValuePair header : extraHeaders) {
                headers.put(header.getName(), header.getValue());
            }
        }
        socket = new org.java_websocket.client.WebSocketClient(uri, headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                // The field is read once into a local so a destroy between the check and the call
                // cannot cause a null dereference.
                Listener l = WebSocketClient.this.listener;
                if (l != null) {
                    l.onConnect();
                }
            }

            @Override
            public void onMessage(String message) {
                Listener l = WebSocketClient.this.listener;
                if (l != null) {
                    l.onMessage(message);
                }
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                // Copies the buffer's remaining bytes into a new array, so the listener gets data
                // it may keep.
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                Listener l = WebSocketClient.this.listener;
                if (l != null) {
                    l.onMessage(data);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // The remote flag is dropped, so listeners cannot tell which side closed.
                Listener l = WebSocketClient.this.listener;
                if (l != null) {
                    l.onDisconnect(code, reason);
                }
            }

            @Override
            public void onError(Exception error) {
                Listener l = WebSocketClient.this.listener;
                if (l != null) {
                    l.onError(error);
                }
            }
        };
    }

    /**
     * Returns without waiting for the connection; onConnect reports when it opens.
     */
    public void connect() {
        socket.connect();
    }

    /** Sends a text message; one sent while the socket is not open (still connecting, or closed) is dropped. */
    public void send(String message) {
        if (socket.isOpen()) socket.send(message);
    }

    public void sendPing() {
        socket.sendPing();
    }

    public void disconnect() {
        socket.close();
    }

    /**
     * Stops all reports to the listener.
     */
    public void destroy() {
        // Does not close the socket; call disconnect as well to end the connection.
        listener = null;
    }
}
