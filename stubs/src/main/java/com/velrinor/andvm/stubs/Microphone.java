package com.velrinor.andvm.stubs;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stand-in for the device's microphone: Robolectric's AudioRecord reads silence. Installed with
 * {@link #install}, every recorder reads a 440 Hz sine tone of the given peak amplitude at its
 * own sample rate, continuing the wave from one read to the next.
 */
public final class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private static final double HZ = 440;
    private final double step;
    private final int amplitude;
    private long sample;

    private Microphone(int sampleRate, int amplitude) {
        this.step = 2 * Math.PI * HZ / sampleRate;
        this.amplitude = amplitude;
    }

    /** Makes every recorder hear the tone of the given amplitude (0 to 32767). */
    public static void install(int amplitude) {
        ShadowAudioRecord.setSourceProvider(
                (AudioRecord record) -> new Microphone(record.getSampleRate(), amplitude));
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts,
            boolean isBlocking) {
        for (int i = 0; i < sizeInShorts; i++) {
            audioData[offsetInShorts + i] = (short) Math.round(amplitude * Math.sin(step * sample++));
        }
        return sizeInShorts;
    }
}
