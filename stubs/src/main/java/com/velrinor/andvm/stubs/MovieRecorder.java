package com.velrinor.andvm.stubs;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.view.Surface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for MediaRecorder's video encoder, muxer and microphone: Robolectric's recorder only
 * keeps its settings. The frames the camera ({@link VirtualCamera}) delivers to {@link
 * #getSurface()} while recording become the movie's video samples, in the {@link Movie} format,
 * timed by their sensor timestamps; with an audio source, the microphone is read through {@link
 * AudioRecord} in real time, 1024 frames (16-bit PCM) a sample. {@code stop} writes the index
 * with the track and container durations and the orientation hint as the rotation.
 */
@Implements(MediaRecorder.class)
public class MovieRecorder extends ShadowMediaRecorder implements VirtualCamera.FrameSink {
    private static final int AUDIO_BLOCK = 1024;

    private int rotation;
    private Surface surface;
    private FileOutputStream output;
    private long written;
    private long startNanos;
    private volatile long stopNanos;
    private final JSONArray videoSamples = new JSONArray();
    private final JSONArray audioSamples = new JSONArray();
    private int[] previous;
    private ByteBuffer coded;
    private long firstTimestamp;
    private long firstArrival;
    private long lastTimestamp;
    private long lastInterval;
    private Thread microphone;
    private volatile boolean recording;

    @Implementation
    protected void setOrientationHint(int degrees) {
        if (degrees != 0 && degrees != 90 && degrees != 180 && degrees != 270) {
            throw new IllegalArgumentException("Unsupported angle: " + degrees);
        }
        rotation = degrees;
    }

    @Implementation
    @Override
    protected Surface getSurface() {
        surface = super.getSurface();
        VirtualCamera.attach(surface, this);
        return surface;
    }

    @Implementation
    @Override
    protected void start() {
        try {
            output = new FileOutputStream(getOutputPath());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot open output " + getOutputPath(), e);
        }
        super.start();
        startNanos = System.nanoTime();
        recording = true;
        if (getAudioSource() == MediaRecorder.AudioSource.MIC) {
            microphone = new Thread(this::listen, "andvm-recorder-microphone");
            microphone.start();
        }
    }

    /**
     * Encodes a frame the camera delivered to the surface while recording. The scene is taken
     * at the coded resolution, one pixel a 4x4 block.
     */
    @Override
    public synchronized void onFrame(VirtualCamera.Frame frame) {
        long timestampNs = frame.timestampNs;
        if (!recording || timestampNs <= lastTimestamp) return;
        long now = System.nanoTime();
        int[] blocks = frame.argb((getVideoWidth() + Movie.BLOCK - 1) / Movie.BLOCK,
                (getVideoHeight() + Movie.BLOCK - 1) / Movie.BLOCK);
        if (previous == null) {
            previous = new int[blocks.length];
            coded = ByteBuffer.allocate(blocks.length * 8 + 16);
            firstTimestamp = timestampNs;
            firstArrival = now;
        } else {
            lastInterval = timestampNs - lastTimestamp;
        }
        lastTimestamp = timestampNs;
        // A sync sample once a second of frames: coded against black, so it decodes alone.
        boolean sync = videoSamples.length() % Math.max(1, getVideoFrameRate()) == 0;
        if (sync) java.util.Arrays.fill(previous, 0);
        int length = Movie.encode(previous, blocks, coded);
        previous = blocks;
        long clock = firstArrival + (timestampNs - firstTimestamp);
        write(videoSamples, clock, coded.array(), length, sync);
    }

    /**
     * Reads the microphone in real time, 1024 frames (16-bit mono) a sample, up to the moment
     * stop was called.
     */
    private void listen() {
        int rate = getAudioSamplingRate() > 0 ? getAudioSamplingRate() : 8000;
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, AUDIO_BLOCK * 4);
        short[] pcm = new short[AUDIO_BLOCK];
        ByteBuffer block = ByteBuffer.allocate(AUDIO_BLOCK * 2).order(ByteOrder.LITTLE_ENDIAN);
        long blockNanos = AUDIO_BLOCK * 1_000_000_000L / rate;
        try {
            record.startRecording();
            for (long next = startNanos; recording || next + blockNanos <= stopNanos;
                    next += blockNanos) {
                long wait = next + blockNanos - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                int read = record.read(pcm, 0, AUDIO_BLOCK);
                if (read <= 0) break;
                block.clear();
                block.asShortBuffer().put(pcm, 0, read);
                synchronized (this) {
                    write(audioSamples, next, block.array(), read * 2, true);
                }
            }
        } catch (InterruptedException ignored) {
            // Interrupted: the microphone ends early.
        } finally {
            record.stop();
            record.release();
        }
    }

    private void write(JSONArray samples, long clockNanos, byte[] data, int length, boolean sync) {
        try {
            output.write(data, 0, length);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write movie", e);
        }
        samples.put(new JSONArray().put(clockNanos).put(written).put(length).put(sync ? 1 : 0));
        written += length;
    }

    @Implementation
    @Override
    protected void stop() {
        Thread listening = microphone;
        synchronized (this) {
            stopNanos = System.nanoTime();
            recording = false;
        }
        try {
            if (listening != null) listening.join(2000);
            mux();
        } catch (Exception e) {
            throw new RuntimeException("stop failed.", e);
        } finally {
            super.stop();
        }
    }

    /**
     * Puts every sample on one timeline that starts at the earliest sample, gives each track
     * its span plus one sample's duration and the container the longest track.
     */
    private synchronized void mux() throws Exception {
        try (FileOutputStream file = output) {
            if (videoSamples.length() == 0) throw new IllegalStateException("No video frames");
            long origin = videoSamples.getJSONArray(0).getLong(0);
            if (audioSamples.length() > 0) {
                origin = Math.min(origin, audioSamples.getJSONArray(0).getLong(0));
            }
            int rate = getAudioSamplingRate() > 0 ? getAudioSamplingRate() : 8000;
            JSONArray tracks = new JSONArray().put(track(videoSamples, origin, lastInterval)
                    .put(MediaFormat.KEY_MIME, "video/x-andvm-delta")
                    .put(MediaFormat.KEY_WIDTH, getVideoWidth())
                    .put(MediaFormat.KEY_HEIGHT, getVideoHeight())
                    .put(MediaFormat.KEY_FRAME_RATE, getVideoFrameRate()));
            if (audioSamples.length() > 0) {
                tracks.put(track(audioSamples, origin, AUDIO_BLOCK * 1_000_000_000L / rate)
                        .put(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_RAW)
                        .put(MediaFormat.KEY_SAMPLE_RATE, rate)
                        .put(MediaFormat.KEY_CHANNEL_COUNT, 1));
            }
            long endUs = 0;
            for (int track = 0; track < tracks.length(); track++) {
                JSONArray samples = tracks.getJSONObject(track).getJSONArray("samples");
                endUs = Math.max(endUs, samples.getJSONArray(0).getLong(0)
                        + tracks.getJSONObject(track).getLong(MediaFormat.KEY_DURATION));
            }
            byte[] index = new JSONObject().put("tracks", tracks).put("rotation", rotation)
                    .put("durationMs", endUs / 1000).toString().getBytes(StandardCharsets.UTF_8);
            file.write(index);
            file.write(ByteBuffer.allocate(4).putInt(index.length).array());
        }
    }

    /** Turns the samples' clock times into presentation times in microseconds from origin. */
    private static JSONObject track(JSONArray samples, long origin, long lastDurationNs)
            throws Exception {
        for (int sample = 0; sample < samples.length(); sample++) {
            JSONArray entry = samples.getJSONArray(sample);
            entry.put(0, (entry.getLong(0) - origin) / 1000);
        }
        long span = samples.getJSONArray(samples.length() - 1).getLong(0)
                - samples.getJSONArray(0).getLong(0);
        return new JSONObject().put("samples", samples)
                .put(MediaFormat.KEY_DURATION, span + lastDurationNs / 1000);
    }

    @Implementation
    @Override
    protected void release() {
        if (surface != null) VirtualCamera.detach(surface);
        super.release();
    }
}
