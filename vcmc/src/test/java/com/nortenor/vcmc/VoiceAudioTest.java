/*
 * Unit checks of VoiceLevelMeter and VoiceEffectProcessor on plain short arrays, with no server
 * running. tone builds a 20 ms sine frame and rms measures its strength. The meter's scale points
 * and decay are pinned to exact numbers, while the volume, filter and echo results are compared by
 * RMS or sample values with tolerances.
 */
package com.nortenor.vcmc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

/** The level meter behind the speaking icon and the effect processor behind server-side sound effects. */
class VoiceAudioTest {

    /**
     * 960 samples are 20 ms at 48 kHz. offset continues the phase, so tone(hz, a, 960) follows
     * tone(hz, a, 0) without a jump.
     */
    private static short[] tone(double hz, double amplitude, int offset) {
        short[] pcm = new short[960];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) Math.round(amplitude * 32767 * Math.sin(2 * Math.PI * hz * (offset + i) / 48000.0));
        }
        return pcm;
    }

    private static double rms(short[] pcm) {
        double sum = 0;
        for (short s : pcm) sum += (double) s * s;
        return Math.sqrt(sum / pcm.length);
    }

    @Test
    void levelMeterScaleAndSmoothing() {
        assertEquals(0, VoiceLevelMeter.measure(new short[960]));
        assertEquals(0, VoiceLevelMeter.measure(null));
        short[] full = new short[960];
        java.util.Arrays.fill(full, (short) 32767);
        assertEquals(100, VoiceLevelMeter.measure(full));
        short[] minus30dB = new short[960];
        java.util.Arrays.fill(minus30dB, (short) 1036);
        // 1036 is about 0.0316 of full scale, which is -30 dB. The meter must show 50 there,
        // halfway to the 100 it shows at full scale.
        assertEquals(50, VoiceLevelMeter.measure(minus30dB));
        assertTrue(VoiceLevelMeter.measure(tone(440, 0.001, 0)) <= 15, "near silence counts as silence");

        VoiceLevelMeter meter = new VoiceLevelMeter();
        // Each silent frame leaves 60% of the previous level: 100 becomes 60, then 36.
        assertEquals(100, meter.update(full), "rises at once");
        assertEquals(60, meter.update(new short[960]), "falls over a few frames");
        assertEquals(36, meter.update(new short[960]));
    }

    @Test
    void effectsFilterEchoAndScale() {
        short[] plain = tone(440, 0.5, 0);
        short[] copy = plain.clone();
        new VoiceEffectProcessor().process(copy, null, 1f);
        assertArrayEquals(plain, copy, "no effect at volume 1 leaves the frame as it was");
        new VoiceEffectProcessor().process(copy, null, 0.5f);
        // Half volume halves the RMS, to within 2 sample units.
        assertEquals(rms(plain) / 2, rms(copy), 2.0);

        JsonObject water = new JsonObject();
        water.addProperty("lowpass", 500);
        VoiceEffectProcessor lowPass = new VoiceEffectProcessor();
        short[] high = tone(6000, 0.5, 0);
        // The first frame lets the filter settle, and only the continuing second frame is
        // measured.
        lowPass.process(high, water, 1f);
        short[] highNext = tone(6000, 0.5, 960);
        lowPass.process(highNext, water, 1f);
        assertTrue(rms(highNext) < rms(tone(6000, 0.5, 0)) * 0.05, "6 kHz is cut by a 500 Hz low-pass");
        // A fresh processor, so no filter state carries over from the 6 kHz run.
        VoiceEffectProcessor lowPass2 = new VoiceEffectProcessor();
        short[] low = tone(100, 0.5, 0);
        lowPass2.process(low, water, 1f);
        assertTrue(rms(low) > rms(tone(100, 0.5, 0)) * 0.9, "100 Hz passes");

        // 10 ms echo at half strength: an impulse comes back 480 samples later, also across frames.
        JsonObject echo = new JsonObject();
        echo.addProperty("delay", 10);
        echo.addProperty("wet", 0.5);
        echo.addProperty("dry", 1.0);
        VoiceEffectProcessor delay = new VoiceEffectProcessor();
        short[] first = new short[960];
        first[900] = 20000;
        delay.process(first, echo, 1f);
        // dry at 1.0 leaves the impulse at 900 unchanged.
        assertEquals(20000, first[900]);
        short[] second = new short[960];
        delay.process(second, echo, 1f);
        // 10 ms at 48 kHz is 480 samples. The echo lands at 900 + 480 = 1380, which is index 420
        // of the second frame, at 0.5 × 20000 = 10000.
        assertEquals(10000, second[420], 1);
    }
}
