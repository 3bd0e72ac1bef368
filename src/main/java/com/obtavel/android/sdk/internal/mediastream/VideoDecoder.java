/*
 * Decodes compressed video onto a Surface on its own thread. The constructor creates, configures
 * and starts a MediaCodec for the format's MIME type, then starts the thread. The thread's loop
 * moves buffers from the shared queue into codec input slots and renders each decoded output
 * buffer. Status is shared by callers and the loop; once it leaves RUNNING, the loop exits and the
 * codec is stopped and released.
 */
package com.obtavel.android.sdk.internal.mediastream;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

public class VideoDecoder extends Thread {
    private Status status = Status.STOPPED;
    private LinkedBlockingQueue<ByteBuffer> bufferQueue;
    public MediaCodec decoder;

    public VideoDecoder(MediaFormat mediaFormat, Surface surface, LinkedBlockingQueue<ByteBuffer> bufferQueue) {
        this.bufferQueue = bufferQueue;

        try {
            // RUNNING is set before start() so the loop condition holds when run begins; any setup
            // exception leaves KILLED and the thread is never started.
            status = Status.RUNNING;
            decoder = MediaCodec.createDecoderByType(mediaFormat.getString(MediaFormat.KEY_MIME));
            decoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            decoder.configure(mediaFormat, surface, null, 0);
            decoder.start();
            start();
        } catch (Exception e) {
            status = Status.KILLED;
        }
    }

    @Override
    public void run() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        while (status == Status.RUNNING) {
            try {
                // The timeout is 100 microseconds, so a pass waits only briefly for an input slot
                // before checking output.
                int index = decoder.dequeueInputBuffer(100L);
                if (index >= 0) {
                    // take() blocks until a buffer is queued, while holding the dequeued input
                    // slot; kill() interrupts the wait.
                    ByteBuffer buffer = bufferQueue.take();
                    decoder.getInputBuffers()[index].clear();
                    decoder.getInputBuffers()[index].put(buffer);
                    decoder.queueInputBuffer(index, 0, buffer.array().length, 0, 0);
                }

                int bufferIndex = decoder.dequeueOutputBuffer(info, 100L);
                if (bufferIndex >= 0) {
                    // Passing true renders the frame to the configured Surface as the buffer is
                    // released.
                    decoder.releaseOutputBuffer(bufferIndex, true);
                }
            } catch (Exception e) {
                // Any failure ends the loop, including the InterruptedException raised by kill().
                status = Status.KILLED;
            }
        }

        // Each teardown call has its own try, so one failure does not skip the rest.
        try { decoder.stop(); } catch (Exception e) {}
        try { decoder.flush(); } catch (Exception e) {}
        try { decoder.release(); } catch (Exception e) {}
    }

    public Status getStatus() { return status; }

    public void kill() { status = Status.KILLED; interrupt(); }

    public MediaFormat getFormat() {
        try {
            return decoder.getOutputFormat();
        } catch(Exception e) {}
        return null;
    }

    public enum Status {
        STOPPED,
        RUNNING,
        KILLED
    }
}
