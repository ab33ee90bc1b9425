package com.velrinor.andvm.stubs;

import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the movie file and the platform's demuxer and decoder: Robolectric's
 * {@code MediaExtractor} and {@code MediaMetadataRetriever} read nothing from a file. The movie
 * {@link MovieRecorder} writes holds its samples one after another, then a JSON index (tracks,
 * formats, each sample's presentation time, offset, size and sync flag, container duration and
 * rotation) and the index's length as the last 4 bytes. {@link Extractor} and {@link Retriever}
 * read that file. The video coding is lossy: a frame is kept as one ARGB colour for each 4x4
 * block, and a sample is the XOR of those blocks with the previous frame's (a sync sample's with
 * black), run-length coded as (skip, count, count blocks) int groups.
 */
public final class Movie {
    static final int BLOCK = 4;
    final JSONObject index;
    final RandomAccessFile file;

    private Movie(String path) throws IOException {
        file = new RandomAccessFile(path, "r");
        try {
            file.seek(file.length() - 4);
            int length = file.readInt();
            byte[] json = new byte[length];
            file.seek(file.length() - 4 - length);
            file.readFully(json);
            index = new JSONObject(new String(json, StandardCharsets.UTF_8));
        } catch (Exception e) {
            file.close();
            throw new IOException("Not a movie: " + path, e);
        }
    }

    JSONObject track(int track) {
        return index.optJSONArray("tracks").optJSONObject(track);
    }

    /** Sample {@code sample} of a track as [ptsUs, offset, size, sync]. */
    JSONArray sample(int track, int sample) {
        return track(track).optJSONArray("samples").optJSONArray(sample);
    }

    byte[] read(JSONArray sample) throws IOException {
        byte[] data = new byte[sample.optInt(2)];
        synchronized (file) {
            file.seek(sample.optLong(1));
            file.readFully(data);
        }
        return data;
    }

    /** Codes the change from {@code previous} to {@code frame} into {@code out}; returns its length. */
    static int encode(int[] previous, int[] frame, ByteBuffer out) {
        out.clear();
        int position = 0;
        while (position < frame.length) {
            int skip = position;
            while (skip < frame.length && frame[skip] == previous[skip]) skip++;
            int end = skip;
            while (end < frame.length && frame[end] != previous[end]) end++;
            out.putInt(skip - position).putInt(end - skip);
            for (int block = skip; block < end; block++) out.putInt(frame[block] ^ previous[block]);
            position = end;
        }
        return out.position();
    }

    static void decode(byte[] sample, int[] blocks) {
        ByteBuffer in = ByteBuffer.wrap(sample);
        int position = 0;
        while (in.remaining() >= 8) {
            position += in.getInt();
            for (int count = in.getInt(); count > 0; count--) blocks[position++] ^= in.getInt();
        }
    }

    /** Stand-in for the demuxer: tracks, formats and samples of the file at the given path. */
    @Implements(MediaExtractor.class)
    public static class Extractor {
        private Movie movie;
        private int[] cursor = new int[0];
        private boolean[] selected = new boolean[0];

        @Implementation
        protected void setDataSource(String path) throws IOException {
            movie = new Movie(path);
            int tracks = movie.index.optJSONArray("tracks").length();
            cursor = new int[tracks];
            selected = new boolean[tracks];
        }

        @Implementation
        protected int getTrackCount() {
            return cursor.length;
        }

        @Implementation
        protected MediaFormat getTrackFormat(int track) {
            JSONObject info = movie.track(track);
            MediaFormat format = new MediaFormat();
            for (String key : new String[] {MediaFormat.KEY_WIDTH, MediaFormat.KEY_HEIGHT,
                    MediaFormat.KEY_FRAME_RATE, MediaFormat.KEY_SAMPLE_RATE,
                    MediaFormat.KEY_CHANNEL_COUNT}) {
                if (info.has(key)) format.setInteger(key, info.optInt(key));
            }
            format.setString(MediaFormat.KEY_MIME, info.optString(MediaFormat.KEY_MIME));
            format.setLong(MediaFormat.KEY_DURATION, info.optLong(MediaFormat.KEY_DURATION));
            return format;
        }

        @Implementation
        protected void selectTrack(int track) {
            selected[track] = true;
            cursor[track] = 0;
        }

        @Implementation
        protected void unselectTrack(int track) {
            selected[track] = false;
        }

        /** The selected track whose next sample comes first, or -1 at the end. */
        private int next() {
            int next = -1;
            for (int track = 0; track < cursor.length; track++) {
                if (selected[track] && movie.sample(track, cursor[track]) != null
                        && (next < 0 || movie.sample(track, cursor[track]).optLong(0)
                        < movie.sample(next, cursor[next]).optLong(0))) {
                    next = track;
                }
            }
            return next;
        }

        private JSONArray current() {
            int track = next();
            return track < 0 ? null : movie.sample(track, cursor[track]);
        }

        @Implementation
        protected long getSampleTime() {
            JSONArray sample = current();
            return sample == null ? -1 : sample.optLong(0);
        }

        @Implementation
        protected long getSampleSize() {
            JSONArray sample = current();
            return sample == null ? -1 : sample.optLong(2);
        }

        @Implementation
        protected boolean advance() {
            int track = next();
            if (track < 0) return false;
            cursor[track]++;
            return next() >= 0;
        }

        @Implementation
        protected void release() throws IOException {
            if (movie != null) movie.file.close();
        }
    }

    /** Stand-in for the metadata reader and frame decoder of the file at the given path. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever {
        private Movie movie;

        @Implementation
        protected void setDataSource(String path) throws IOException {
            movie = new Movie(path);
        }

        @Implementation
        protected String extractMetadata(int key) {
            switch (key) {
                case MediaMetadataRetriever.METADATA_KEY_DURATION:
                    return String.valueOf(movie.index.optLong("durationMs"));
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                    return String.valueOf(movie.index.optInt("rotation"));
                default:
                    return null;
            }
        }

        /**
         * Decodes the frame nearest {@code timeUs}: from the last sync sample at or before it,
         * each sample's change is applied in turn. Any option gives the nearest frame.
         */
        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option) throws IOException {
            JSONArray tracks = movie.index.optJSONArray("tracks");
            for (int track = 0; track < tracks.length(); track++) {
                JSONObject info = tracks.optJSONObject(track);
                JSONArray samples = info.optJSONArray("samples");
                if (!info.optString(MediaFormat.KEY_MIME).startsWith("video/")
                        || samples.length() == 0) {
                    continue;
                }
                int nearest = 0;
                for (int sample = 1; sample < samples.length(); sample++) {
                    if (Math.abs(samples.optJSONArray(sample).optLong(0) - timeUs)
                            < Math.abs(samples.optJSONArray(nearest).optLong(0) - timeUs)) {
                        nearest = sample;
                    }
                }
                int sync = nearest;
                while (sync > 0 && samples.optJSONArray(sync).optInt(3) == 0) sync--;
                int width = info.optInt(MediaFormat.KEY_WIDTH);
                int height = info.optInt(MediaFormat.KEY_HEIGHT);
                int columns = (width + BLOCK - 1) / BLOCK;
                int[] blocks = new int[columns * ((height + BLOCK - 1) / BLOCK)];
                for (int sample = sync; sample <= nearest; sample++) {
                    decode(movie.read(samples.optJSONArray(sample)), blocks);
                }
                int[] frame = new int[width * height];
                for (int pixel = 0; pixel < frame.length; pixel++) {
                    frame[pixel] = blocks[pixel / width / BLOCK * columns + pixel % width / BLOCK];
                }
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(frame, 0, width, 0, 0, width, height);
                return bitmap;
            }
            return null;
        }

        @Implementation
        protected void release() throws IOException {
            if (movie != null) movie.file.close();
        }
    }
}
