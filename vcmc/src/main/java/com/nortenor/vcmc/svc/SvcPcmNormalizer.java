package com.nortenor.vcmc.svc;

/** Turns a browser PCM frame into the 20 ms mono 48 kHz frame SVC's encoder takes. */
final class SvcPcmNormalizer {

    private SvcPcmNormalizer() {}

    /** The mono frame, or null when the frame has another rate, channel count or length. */
    static short[] normalize(short[] audio, int sampleRate, int channels) {
        if (audio == null || audio.length == 0
                || sampleRate != 48000 || channels != 1 && channels != 2) {
            return null;
        }
        short[] mono = audio;
        if (channels == 2) {
            mono = new short[audio.length / 2];
            for (int i = 0; i < mono.length; i++) {
                mono[i] = (short) ((audio[i * 2] + audio[i * 2 + 1]) / 2);
            }
        }
        // Only 20 ms frames at 48 kHz are accepted.
        if (mono.length != 960) {
            return null;
        }
        return mono;
    }
}
