package com.velrinor.andvm.stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the audio output behind {@code AudioTrack}: Robolectric puts the playback head at
 * the end of the data as soon as it is written. Here the head stays at 0 until {@code play()},
 * then advances at the track's sample rate in real time up to the 16-bit PCM frames written, and the
 * timestamp reports that head.
 */
@Implements(AudioTrack.class)
public class PlayingAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long writtenBytes;
    private long playedAtNanos = -1L;

    @Implementation
    @Override
    protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
        int written = super.native_write_byte(data, offset, size, format, blocking);
        if (written > 0) writtenBytes += written;
        return written;
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        if (playedAtNanos < 0L) playedAtNanos = System.nanoTime();
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        if (playedAtNanos < 0L) return 0;
        long frames = (System.nanoTime() - playedAtNanos) / 1_000L * track.getSampleRate() / 1_000_000L;
        return (int) Math.min(frames, writtenBytes / (2L * track.getChannelCount()));
    }

    @Implementation
    protected int native_get_timestamp(long[] longArray) {
        longArray[0] = getPlaybackHeadPosition();
        longArray[1] = System.nanoTime();
        return AudioTrack.SUCCESS;
    }
}
