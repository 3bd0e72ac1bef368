package com.obtavel.android.sdk.internal.mediastream;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.obtavel.android.sdk.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class MediaStream {
    /* WebView */
    private WebView webView;
    /**
     * Audio is decoded only while this is true; it starts false, so audio is dropped until the
     * page sends an unmute command.
     */
    private boolean audioIsUnmuted;
    public enum StreamStatus {
        CLOSED, CONNECTING, OPEN, CLOSING, RECONNECTING
    }
    /**
     * Moves CLOSED to CONNECTING in start, then to OPEN on the first rendered buffer; CLOSING
     * comes from close, and RECONNECTING from reconnect. stop reads it to choose which page
     * callback to fire before it resets the status to CLOSED.
     */
    public StreamStatus status = StreamStatus.CLOSED;

    /* WebSocket Timers */
    private Timer webSocketConnectTimer;
    private Timer webSocketIdleTimer;
    /**
     * Set only by the idle timeout and cleared on every message; stop reads it so that an open
     * stream that ends reports an idle timeout rather than an error.
     */
    private boolean webSocketIsIdle;
    /**
     * True only during the stop call inside reconnect, so that stop neither reports a failure nor
     * sets the status to CLOSED.
     */
    private boolean webSocketIsRestarting;

    /* WebSocket Config */
    private WebSocketClient webSocket;
    private String webSocketURL;
    /**
     * Both timeouts are whole numbers rounded from the page's ct and it values and passed to
     * Timer.schedule as milliseconds; zero or less turns that timer off.
     */
    private int webSocketConnectTimeout;
    private int webSocketIdleTimeout;

    /* Media Objects */
    private byte[] videoSequenceParameterSet;
    /**
     * Cleared whenever a new sequence parameter set arrives, so videoFormat is only built from a
     * picture parameter set that came after the latest sequence parameter set.
     */
    private byte[] videoPictureParameterSet;
    private MediaFormat videoFormat;
    private TextureView videoView;
    private MediaFormat audioFormat;

    /* Decoders */
    private VideoDecoder videoDecoder;
    private AudioDecoder audioDecoder;

    /* Buffer Queues */
    private LinkedBlockingQueue<ByteBuffer> videoBufferQueue;
    private LinkedBlockingQueue<ByteBuffer> audioBufferQueue;

    /* DOM Rect Position */
    private Rect domPosition;
    /**
     * domPosition is in page units; position multiplies it by the display density. The two
     * orientations are the rotation values that position compares against.
     */
    private int domOrientation;
    private int videoOrientation;

    /**
     * Maps the 4-bit ADTS sampling frequency index to a rate in Hz, for building the audio format
     * from the first audio frame.
     */
    private static final Map<Integer, Integer> SAMPLE_RATE_MAP = new HashMap<Integer, Integer>();

    /**
     * Loads the raw script resource line by line and injects it into the page. A read failure is
     * ignored, which leaves the page without that script.
     */
    public MediaStream(WebView webView) {
        this.webView = webView;
        this.webView.getSettings().setJavaScriptEnabled(true);
        // The background is fully transparent so that the TextureView, added beneath the WebView
        // in its parent, shows through the page.
        this.webView.setBackgroundColor(0x00000000);
        audioIsUnmuted = false;
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(
                            webView.getContext().getResources().openRawResource(R.raw.mnstreamjs)
                    )
            );

            String line;
            StringBuilder script = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                script.append(line + "\n");
            }

            webView.inject(script.toString());
        } catch (IOException e) {
            // do nothing
        }
    }

    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
        URI uri = URI.create(url);

        if (uri.getScheme().equals("mnstream")) {
            final String host = uri.getHost();
            final Map<String, String> params = new HashMap<String, String>();
            String rawQuery = uri.getRawQuery();

            if (rawQuery != null) {
                // Each pair is URL-decoded; a key without '=' is stored with a null value, and a
                // repeated key keeps its last value.
                String[] pairs = rawQuery.split("&");

                for (String pair : pairs) {
                    String[] param = pair.split("=");

                    if (param.length > 0) {
                        String key = Uri.decode(param[0]);
                        String value = null;
                        if (param.length > 1) { value = Uri.decode(param[1]); }
                        params.put(key, value);
                    }
                }
            }

            // open only connects when a url parameter is present, whereas reconnect may reuse the
            // url stored from an earlier command.
            if (host.equals("open")) {
                webSocketConnectTimeout = Math.round(Float.parseFloat(params.get("ct")));
                webSocketIdleTimeout = Math.round(Float.parseFloat(params.get("it")));

                String url2 = params.get("url");
                if (url2 != null) {
                    webSocketURL = url2;

                    open();
                }
            } else if (host.equals("close")) {
                close();
            } else if (host.equals("position")) {
                int x = Math.round(Float.parseFloat(params.get("x")));
                int y = Math.round(Float.parseFloat(params.get("y")));
                int w = Math.round(Float.parseFloat(params.get("w")));
                int h = Math.round(Float.parseFloat(params.get("h")));

                // Rect stores edges rather than a size, so the width and height are added to the
                // origin.
                domPosition = new Rect(x, y, x + w, y + h);
                domOrientation = Math.round(Float.parseFloat(params.get("uo")));
                videoOrientation = Math.round(Float.parseFloat(params.get("vo")));

                position();
            } else if (host.equals("reconnect")) {
                webSocketConnectTimeout = Math.round(Float.parseFloat(params.get("ct")));
                webSocketIdleTimeout = Math.round(Float.parseFloat(params.get("it")));

                String url2 = params.get("url");
                if (url2 != null) {
                    webSocketURL = url2;
                }

                if (webSocketURL != null) {
                    reconnect();
                }
            } else if (host.equals("mute")) {
                audioIsUnmuted = false;
            } else if (host.equals("unmute")) {
                audioIsUnmuted = true;
            }

            return true;
        }

        return false;
    }

    /**
     * Has no effect unless the stream is CLOSED, so repeated open commands do not create a second
     * socket.
     */
    public void open() {
        if (status == StreamStatus.CLOSED) {
            start();
        }
    }

    /**
     * Builds a fresh client each time; its callbacks run on the socket library's thread and are
     * reposted to the webView's thread.
     */
    public void start() {
        if (status == StreamStatus.CLOSED || status == StreamStatus.RECONNECTING) {
            webSocket = new WebSocketClient(URI.create(webSocketURL)) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    webView.post(new Runnable() { public void run() { onWebSocketOpen(); }});
                }

                @Override
                public void onMessage(final ByteBuffer byteBuffer) {
                    webView.post(new Runnable() { public void run() { onWebSocketMessage(byteBuffer.array()); }});
                }

                @Override
                public void onMessage(String s) {
                    // do nothing
                }

                @Override
                public void onError(Exception e) {
                    final WebSocketClient client = this;
                    // The identity check ignores errors and closes from a client that stop has
                    // already detached or that a reconnect has replaced, so an old socket cannot
                    // tear down a newer one.
                    webView.post(new Runnable() { public void run() { if (MediaStream.this.webSocket == client) { onWebSocketError(); } }});
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    final WebSocketClient client = this;
                    webView.post(new Runnable() { public void run() { if (MediaStream.this.webSocket == client) { onWebSocketClose(); } }});
                }
            };

            // RECONNECTING is left unchanged so that render can later move to OPEN without firing
            // the page's open callback a second time.
            if (status == StreamStatus.CLOSED) {
                status = StreamStatus.CONNECTING;
            }

            webSocket.connect();
            // The connect timer starts right after connect is called; onWebSocketOpen cancels it,
            // and if it fires first stop reports a failure.
            webSocketStartConnectTimer();
        }
    }

    public void close() {
        if (status == StreamStatus.CLOSED) {
            return;
        }

        status = StreamStatus.CLOSING;
        stop();
    }

    /**
     * Only acts from OPEN or CLOSED. The restarting flag is held only during stop, so stop closes
     * the old socket and decoders but keeps the RECONNECTING status that start needs.
     */
    public void reconnect() {
        if (status == StreamStatus.OPEN || status == StreamStatus.CLOSED) {
            status = StreamStatus.RECONNECTING;
            webSocketIsRestarting = true;
            stop();
            webSocketIsRestarting = false;
            start();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void render(byte[] buffer) {
        // The first buffer is the point at which the stream counts as open, so _onopen reaches the
        // page only once data arrives, and only for a first connection.
        if (status == StreamStatus.CONNECTING || status == StreamStatus.RECONNECTING) {
            if (status == StreamStatus.CONNECTING) {
                webView.inject("mnstream._onopen();");
            }

            status = StreamStatus.OPEN;
        }

        /* Check if H.264 NAL Separator
         * [0] 0000 0000
         * [1] 0000 0000
         * [2] 0000 0000
         * [3] 0000 0001
         */
        if (buffer.length >= 4
                && Byte.compare(buffer[0], (byte) 0x0) == 0
                && Byte.compare(buffer[1], (byte) 0x0) == 0
                && Byte.compare(buffer[2], (byte) 0x0) == 0
                && Byte.compare(buffer[3], (byte) 0x1) == 0) {
            // video mode
            renderVideo(buffer);

            return;
        }

        /* Check if AAC ADTS Sync Word
         * [0] 1111 1111
         */
        if (buffer.length > 0 && Byte.compare(buffer[0], (byte) 0xFF) == 0) {
            // Buffers that start with neither a 00 00 00 01 start code nor a 0xFF byte are dropped
            // without effect.
            renderAudio(buffer);
        }
    }

    /**
     * The order is fixed: timers, then the socket, then video and audio state, then page
     * notification based on the status still in place, and only then the new status. The status
     * checks near the end depend on the status not having changed yet.
     */
    public void stop() {
        if (status == StreamStatus.CLOSED) {
            return;
        }

        if (webSocketConnectTimer != null) {
            webSocketConnectTimer.cancel();
            webSocketConnectTimer.purge();
            webSocketConnectTimer = null;
        }

        if (webSocketIdleTimer != null) {
            webSocketIdleTimer.cancel();
            webSocketIdleTimer.purge();
            webSocketIdleTimer = null;
        }

        if (webSocket != null) {
            // The field is cleared before close so that the close and error callbacks from this
            // client fail their identity check and do not call stop again.
            WebSocketClient temp = webSocket;
            webSocket = null;
            temp.close();
        }

        videoSequenceParameterSet = null;
        videoPictureParameterSet = null;
        videoFormat = null;

        if (videoBufferQueue != null) {
            videoBufferQueue.clear();
            videoBufferQueue = null;
        }

        if (videoDecoder != null) {
            videoDecoder.kill();
            videoDecoder = null;
        }

        if (videoView != null) {
            if (videoView.getParent() != null) {
                ((ViewGroup) videoView.getParent()).removeView(videoView);
            }

            videoView = null;
        }

        audioFormat = null;

        if (audioBufferQueue != null) {
            audioBufferQueue.clear();
            audioBufferQueue = null;
        }

        if (audioDecoder != null) {
            audioDecoder.kill();
            audioDecoder = null;
        }

        // A stream that never opened reports failure, unless the RECONNECTING status belongs to a
        // restart in progress.
        if (status == StreamStatus.CONNECTING || (status == StreamStatus.RECONNECTING && !webSocketIsRestarting)) {
            webView.inject("mnstream._onfailed();");
        }

        if (status == StreamStatus.OPEN) {
            if (webSocketIsIdle) {
                webView.inject("mnstream._onidletimeout()");
            } else {
                webView.inject("mnstream._onerror()");
            }
        }

        if (status == StreamStatus.CLOSING) {
            webView.inject("mnstream._onclose();");
        }

        // After a restart the status stays RECONNECTING for start; in every other case it ends as
        // CLOSED.
        if (status != StreamStatus.RECONNECTING || !webSocketIsRestarting) {
            status = StreamStatus.CLOSED;
        }
    }

    /**
     * Fits the video into the page rectangle, keeping the aspect ratio and centring it, then
     * rotates the view to match the orientations. It returns early until the decoder exists and
     * reports a format with a non-zero height.
     */
    public void position() {
        if (videoView == null || !(videoView instanceof TextureView)) {
            return;
        }

        if (videoDecoder == null) {
            return;
        }

        MediaFormat mediaFormat = videoDecoder.getFormat();
        if (mediaFormat == null) { return; }

        int videoWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
        int videoHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
        double videoRatio = 0.0; if (videoHeight != 0) { videoRatio = 1.0 * videoWidth / videoHeight; }

        if (videoRatio == 0.0) { return; }

        int domWidth = domPosition.width();
        int domHeight = domPosition.height();
        int domX = domPosition.left;
        int domY = domPosition.top;
        int sWidth;
        int sHeight;

        // At 0 or 180 the width and height are swapped, since the view is turned 90 degrees.
        // Example: a 400x300 rect with 1920x1080 video gives a ratio of 1.778 against 300/400 =
        // 0.75, so sWidth = 300 and sHeight = ceil(300 / 1.778) = 169. If the width is zero the
        // ratio stays 0.0, the division gives infinity, and the first branch is taken.
        if (domOrientation == 0 || domOrientation == 180) {
            double domRatio = 0.0; if (domWidth != 0) { domRatio = 1.0 * domHeight / domWidth; }

            if ((videoRatio / domRatio) - 1.0 > 0) {
                sWidth = domHeight;
                sHeight = (int) Math.ceil(sWidth / videoRatio);
            } else {
                sHeight = domWidth;
                sWidth = (int) Math.ceil(sHeight * videoRatio);
            }
        } else if (domOrientation == 90 || domOrientation == -90) {
            // At 90 or -90 this is a plain letterbox fit. A 300x400 rect gives 300/400 = 0.75, so
            // sWidth = 300 and sHeight = 169.
            double domRatio = 0.0; if (domHeight != 0) { domRatio = 1.0 * domWidth / domHeight; }

            if ((videoRatio / domRatio) - 1.0 > 0) {
                sWidth = domWidth;
                sHeight = (int) Math.ceil(sWidth / videoRatio);
            } else {
                sHeight = domHeight;
                sWidth = (int) Math.ceil(sHeight * videoRatio);
            }
        } else {
            sWidth = domWidth;
            sHeight = domHeight;
        }

        // Centres the unrotated box in the page rectangle; the 400x300 example gives offsets of 50
        // and 65.
        int sX = domX + (domWidth - sWidth) / 2;
        int sY = domY + (domHeight - sHeight) / 2;


        // Any other mix of orientation values leaves the current rotation unchanged.
        if (videoOrientation == 1 || videoOrientation == 3) {
            if (domOrientation == 0 || domOrientation == 180) {
                videoView.setRotation(90);
            } else if (domOrientation == 90 || domOrientation == -90) {
                videoView.setRotation(0);
            }
        }

        else if (videoOrientation == 2 || videoOrientation == 4) {
            if (domOrientation == 0 || domOrientation == 180) {
                videoView.setRotation(90);
            } else if (domOrientation == -90) {
                videoView.setRotation(180);
            } else if (domOrientation == 90) {
                videoView.setRotation(0);
            }
        }

        // Converts page units to pixels with the real display density. The pivot is set to the
        // centre of the scaled view so that setRotation turns it in place within the centred box.
        Display display = ((WindowManager) webView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);
        float scale = displayMetrics.density;
        videoView.setPivotX(sWidth * scale / 2);
        videoView.setPivotY(sHeight * scale / 2);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
        params.width = (int) Math.ceil(sWidth * scale);
        params.height = (int) Math.ceil(sHeight * scale);
        params.leftMargin = (int) Math.ceil(sX * scale);
        params.topMargin = (int) Math.ceil(sY * scale);
        videoView.setLayoutParams(params);
    }

    /**
     * Collects the sequence and picture parameter sets, builds the video format once, and creates
     * the TextureView, whose surface creates the decoder. Every buffer, the parameter sets
     * included, is queued for the decoder.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void renderVideo(byte[] buffer) {
        if (buffer.length < 5) { return; }

        // Set Sequence Parameter Set
        if (Byte.compare((byte) (buffer[4] & 0x1F), (byte) 0x07) == 0) {
            this.videoSequenceParameterSet = buffer;
            this.videoPictureParameterSet = null;
        }

        // Set Picture Parameter Set
        if (Byte.compare((byte) (buffer[4] & 0x1F), (byte) 0x08) == 0) {
            this.videoPictureParameterSet = buffer;
        }

        // Create Video Format
        if (videoFormat == null && videoSequenceParameterSet != null && videoPictureParameterSet != null) {
            // The format is created only once per stream; later parameter sets do not rebuild it
            // until stop clears videoFormat.
            videoFormat = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
            videoFormat.setByteBuffer("csd-0", ByteBuffer.wrap(videoSequenceParameterSet));
            videoFormat.setByteBuffer("csd-1", ByteBuffer.wrap(videoPictureParameterSet));
        }

        // Create Buffer Queue
        if (videoBufferQueue == null) {
            videoBufferQueue = new LinkedBlockingQueue<ByteBuffer>();
        }

        // Create TextureView
        if (videoView == null && videoFormat != null && videoBufferQueue != null) {
            // The view is created only after the format exists. Until then buffers are still
            // queued, so the decoder sees them once it starts.
            videoView = new TextureView(webView.getContext());
            videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
                    webView.post(new Runnable() {
                        public void run() {
                            // The decoder is created on the webView's thread and reads from the
                            // same queue that renderVideo fills, so the frames queued before the
                            // surface was ready are kept.
                            videoDecoder = new VideoDecoder(videoFormat, new Surface(surface), videoBufferQueue);
                        }
                    });
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    // do nothing
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // The listener is detached first so that a stop triggered this way does not
                    // act on the same surface again. Returning true lets the TextureView release
                    // the SurfaceTexture.
                    videoView.setSurfaceTextureListener(null);
                    webView.post(new Runnable() {
                        public void run() {
                            stop();
                        }
                    });
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                    // do nothing
                }
            });
        }

        // Add the TextureView behind the WebView.
        if (videoView != null && videoView.getParent() == null && webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).addView(videoView, 0);
        }

        // Add buffer to queue
        if (videoBufferQueue != null) {
            try {
                // The queue has no capacity limit, so put does not block here; an interrupt stops
                // the whole stream.
                videoBufferQueue.put(ByteBuffer.wrap(buffer));
            } catch (InterruptedException e) {
                stop();
                return;
            }
        }

        // Ensure decoder is alive
        if (videoDecoder != null && videoDecoder.getStatus() == VideoDecoder.Status.KILLED) {
            // A decoder that has died ends the stream through stop, which clears the video state
            // and reports to the page.
            stop();
            return;
        }
    }

    /**
     * While muted, any audio queue and decoder are torn down on each audio buffer. audioFormat is
     * kept, so unmuting builds a new decoder from the format parsed earlier.
     */
    public void renderAudio(byte[] buffer) {
        if (!audioIsUnmuted) {
            if (audioBufferQueue != null) {
                audioBufferQueue.clear();
                audioBufferQueue = null;
            }

            if (audioDecoder != null) {
                audioDecoder.kill();
                audioDecoder = null;
            }

            return;
        }

        // The header fields below read bytes 2 and 3, and the frame loop reads up to byte 5.
        if (buffer.length < 5) { return; }

        // Create Audio Format
        if (audioFormat == null) {
            // Reads the ADTS header of the first frame only: the profile is the top two bits of
            // byte 2, the frequency index the next four, and the channel configuration three bits
            // spanning bytes 2 and 3.
            int frequencyIndex = (buffer[2] & 0x3C) >> 2;
            int channelConfiguration = ((buffer[2] & 0x01) << 2) | ((buffer[3] & 0xC0) >> 6);
            int profile = ((buffer[2] & 0xC0) >> 6) + 1;

            // Packs an AAC AudioSpecificConfig: 5 bits of object type (the ADTS profile plus one),
            // 4 bits of frequency index, and 4 bits of channels. Example: with byte 2 = 0x50 and
            // byte 3 = 0x80 the profile is 2, the index 4 (44100 Hz) and the channels 2, giving
            // the bytes 0x12 0x10.
            byte audioSpecificConfigByte0 = (byte) (((profile & 0x1F) << 3) | ((frequencyIndex & 0xE) >> 1));
            byte audioSpecificConfigByte1 = (byte) (((frequencyIndex & 0x01) << 7) | ((channelConfiguration & 0xF) << 3));

            byte[] audioSpecificConfig = new byte[2];
            audioSpecificConfig[0] = audioSpecificConfigByte0;
            audioSpecificConfig[1] = audioSpecificConfigByte1;

            // is-adts marks the queued buffers as still carrying their ADTS headers, alongside the
            // config in csd-0.
            audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", SAMPLE_RATE_MAP.get(frequencyIndex), channelConfiguration);
            audioFormat.setByteBuffer("csd-0", ByteBuffer.wrap(audioSpecificConfig));
            audioFormat.setInteger("is-adts", 1);
        }

        // Create Buffer Queue
        if (audioBufferQueue == null) {
            audioBufferQueue = new LinkedBlockingQueue<ByteBuffer>();
        }

        // Create Audio Decoder
        if (audioDecoder == null) {
            // The decoder is created once per stream, or again after unmuting, and shares
            // audioBufferQueue with this method.
            audioDecoder = new AudioDecoder(audioFormat, audioBufferQueue);
        }

        long i=0;

        // Add Buffer to Queue
        if (audioBufferQueue != null) {
            // One message can hold several ADTS frames. Each frame is cut out by its own header
            // length and queued separately, and a length of zero ends the loop.
            while (i + 5 < buffer.length) {
                // The frame length is 13 bits: two from byte 3, eight from byte 4 and three from
                // byte 5. Example: bytes 0x80 0x2E 0x7F give 0 + 368 + 3 = 371 bytes, header
                // included.
                long frameLength = ((buffer[(int) i+3] & 0x03) << 11) + ((buffer[(int) i+4] & 0xFF) << 3) + ((buffer[(int) i+5] & 0xE0) >> 5);
                if (frameLength <= 0) {
                    break;
                }
                try {
                    audioBufferQueue.put(ByteBuffer.wrap(Arrays.copyOfRange(buffer, (int) i, (int) (i + frameLength))));
                } catch (Exception e) {
                    // do nothing
                }

                i += frameLength;
            }
        }
    }

    /**
     * Replaces any running connect timer. java.util.Timer fires on its own thread, so the expiry
     * is posted to the webView's thread before stop runs.
     */
    public void webSocketStartConnectTimer() {
        if (webSocketConnectTimer != null) {
            webSocketConnectTimer.cancel();
            webSocketConnectTimer.purge();
            webSocketConnectTimer = null;
        }

        if (webSocketConnectTimeout > 0) {
            webSocketConnectTimer = new Timer();
            webSocketConnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    webView.post(new Runnable() {public void run() {onWebSocketConnectTimeout();}});
                }
            }, webSocketConnectTimeout);
        }
    }

    public void webSocketStartIdleTimer() {
        // Any message or open clears the idle flag and restarts the countdown, so the timeout only
        // fires after a full quiet period with no data.
        webSocketIsIdle = false;

        if (webSocketIdleTimer != null) {
            webSocketIdleTimer.cancel();
            webSocketIdleTimer.purge();
            webSocketIdleTimer = null;
        }

        if (webSocketIdleTimeout > 0) {
            webSocketIdleTimer = new Timer();
            webSocketIdleTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    webView.post(new Runnable() {public void run() {onWebSocketIdleTimeout();}});
                }
            }, webSocketIdleTimeout);
        }
    }

    public void onWebSocketConnectTimeout() {
        stop();
    }

    /**
     * The flag must be set before stop so that an open stream reports an idle timeout instead of
     * an error.
     */
    public void onWebSocketIdleTimeout() {
        webSocketIsIdle = true;

        stop();
    }

    /**
     * A successful connection cancels the connect timeout and starts the idle countdown; the
     * status stays unchanged until the first data arrives.
     */
    public void onWebSocketOpen() {
        if (webSocketConnectTimer != null) {
            webSocketConnectTimer.cancel();
            webSocketConnectTimer.purge();
            webSocketConnectTimer = null;
        }

        webSocketStartIdleTimer();
    }

    /**
     * Restarts the idle timer before rendering, so even a buffer that render ignores counts as
     * activity.
     */
    public void onWebSocketMessage(byte[] byteArray) {
        webSocketStartIdleTimer();
        render(byteArray);
    }

    public void onWebSocketError() {
        stop();
    }

    /**
     * Reached only for the current client, because of the identity check in start; the status at
     * the time decides which callback the page receives.
     */
    public void onWebSocketClose() {
        stop();
    }

    static {
        // These entries follow the ADTS table for indices 0 to 12. Any other index has no entry,
        // so get returns null.
        SAMPLE_RATE_MAP.put(0, 96000);
        SAMPLE_RATE_MAP.put(1, 88200);
        SAMPLE_RATE_MAP.put(2, 64000);
        SAMPLE_RATE_MAP.put(3, 48000);
        SAMPLE_RATE_MAP.put(4, 44100);
        SAMPLE_RATE_MAP.put(5, 32000);
        SAMPLE_RATE_MAP.put(6, 24000);
        SAMPLE_RATE_MAP.put(7, 22050);
        SAMPLE_RATE_MAP.put(8, 16000);
        SAMPLE_RATE_MAP.put(9, 12000);
        SAMPLE_RATE_MAP.put(10, 11025);
        SAMPLE_RATE_MAP.put(11, 8000);
        SAMPLE_RATE_MAP.put(12, 7350);
    }
}
