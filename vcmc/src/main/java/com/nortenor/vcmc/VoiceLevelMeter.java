package com.nortenor.vcmc;

/** Speaking level of PCM audio on VCMC's 0-100 scale; 15 or less counts as silence. */
public final class VoiceLevelMeter {

    // -60 dBFS and below reads 0, full scale reads 100.
    private static final double FLOOR_DB = -60.0;

    private int level;

    /** Measures a frame and returns the smoothed level: rises at once, falls over a few frames. */
    public synchronized int update(short[] pcm) {
        int measured = measure(pcm);
        level = measured >= level ? measured : (int) Math.round(level * 0.6 + measured * 0.4);
        return level;
    }

    public static int measure(short[] pcm) {
        if (pcm == null || pcm.length == 0) return 0;
        double sum = 0.0;
        for (short sample : pcm) sum += (double) sample * sample;
        double rms = Math.sqrt(sum / pcm.length) / 32768.0;
        if (rms <= 0.0) return 0;
        double db = 20.0 * Math.log10(rms);
        return (int) Math.round(Math.max(0.0, Math.min(100.0, (db - FLOOR_DB) * 100.0 / -FLOOR_DB)));
    }
}
