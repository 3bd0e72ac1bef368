/*
 * Decodes compressed audio buffers from a shared queue with a MediaCodec and plays the PCM through
 * a streaming AudioTrack on its own thread. The constructor sets up both and starts the thread, so
 * callers then feed the queue, poll getStatus and call kill. A failed setup leaves the status
 * KILLED with no thread running.
 */
package com.obtavel.android.sdk.internal.mediastream;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

public class AudioDecoder extends Thread {

    public enum Status { STOPPED, RUNNING, KILLED }
    private Status status = Status.STOPPED;

    private AudioTrack audioTrack;
    private LinkedBlockingQueue<ByteBuffer> bufferQueue;
    public MediaCodec decoder;

    public AudioDecoder(MediaFormat format, LinkedBlockingQueue<ByteBuffer> inBufferQueue) {
        bufferQueue = inBufferQueue;
        try {
            int minBufferSize = AudioTrack.getMinBufferSize(
                    format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                    AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // Set before setup so the started thread enters its loop; any setup error replaces it
            // with KILLED before start is reached.
            status = Status.RUNNING;
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                    AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize,
                    AudioTrack.MODE_STREAM);
            decoder.configure(format, null, null, 0);
            decoder.start();
            audioTrack.play();
            this.start();
        } catch (Exception e) {
            status = Status.KILLED;
        }
    }

    @Override
    public void run() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (status == Status.RUNNING) {
            try {
                // Timeouts are in microseconds, so each pass waits at most 100 µs for an input
                // slot and again for output.
                int inIndex = decoder.dequeueInputBuffer(100);
                if (inIndex >= 0) {
                    // Blocks until the producer supplies data; kill() interrupts the wait.
                    ByteBuffer buffer = bufferQueue.take();
                    decoder.getInputBuffers()[inIndex].clear();
                    decoder.getInputBuffers()[inIndex].put(buffer);
                    // The size given is the whole backing array's length, and the presentation
                    // time and flags are always zero.
                    decoder.queueInputBuffer(inIndex, 0, buffer.array().length, 0, 0);
                }
                int outIndex = decoder.dequeueOutputBuffer(info, 100);
                if (outIndex >= 0) {
                    // Decoded bytes are copied out before the buffer goes back to the codec, then
                    // written to the track.
                    byte[] chunk = new byte[info.size];
                    decoder.getOutputBuffers()[outIndex].get(chunk);
                    decoder.releaseOutputBuffer(outIndex, false);
                    audioTrack.write(chunk, 0, chunk.length);
                }
            } catch (Exception e) {
                // Any decode or playback error ends the loop; the codec and the AudioTrack are
                // then stopped and released.
                status = Status.KILLED;
            }
        }
        // Each step is guarded alone so one failure does not skip the remaining releases.
        try { decoder.stop(); } catch (Exception ignore) { }
        try { decoder.flush(); } catch (Exception ignore) { }
        try { decoder.release(); } catch (Exception ignore) { }
        try { audioTrack.stop(); } catch (Exception ignore) { }
        try { audioTrack.release(); } catch (Exception ignore) { }
    }

    public Status getStatus() {
        return status;
    }

    public void kill() {
        // The interrupt wakes a thread blocked in take, and its InterruptedException is caught,
        // which also ends the loop.
        status = Status.KILLED;
        interrupt();
    }
}
