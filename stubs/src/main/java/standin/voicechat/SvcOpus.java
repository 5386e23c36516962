// Stand-in for Simple Voice Chat's Opus codec (not served by any registry here): 48 kHz mono, 20 ms frames,
// encoded and decoded for real by Concentus (io.github.jaredmdobson:concentus), a Java port of libopus.
package standin.voicechat;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusException;

final class SvcOpus {
    static final int SAMPLE_RATE = 48000;
    static final int FRAME_SIZE = 960;

    private SvcOpus() {
    }

    static final class Encoder implements OpusEncoder {
        private io.github.jaredmdobson.concentus.OpusEncoder encoder;

        Encoder() {
            try {
                encoder = new io.github.jaredmdobson.concentus.OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            } catch (OpusException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public synchronized byte[] encode(short[] rawAudio) {
            if (encoder == null) throw new IllegalStateException("Encoder is closed");
            byte[] out = new byte[1276];
            try {
                int length = encoder.encode(rawAudio, 0, FRAME_SIZE, out, 0, out.length);
                return java.util.Arrays.copyOf(out, length);
            } catch (OpusException e) {
                throw new IllegalStateException("Opus encoding failed: " + e.getMessage(), e);
            }
        }

        @Override
        public synchronized void close() {
            encoder = null;
        }
    }

    static final class Decoder implements OpusDecoder {
        private io.github.jaredmdobson.concentus.OpusDecoder decoder;

        Decoder() {
            try {
                decoder = new io.github.jaredmdobson.concentus.OpusDecoder(SAMPLE_RATE, 1);
            } catch (OpusException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public synchronized short[] decode(byte[] data) {
            if (decoder == null) throw new IllegalStateException("Decoder is closed");
            short[] out = new short[FRAME_SIZE];
            try {
                boolean lost = data == null || data.length == 0;
                decoder.decode(lost ? null : data, 0, lost ? 0 : data.length, out, 0, FRAME_SIZE, false);
                return out;
            } catch (OpusException e) {
                throw new IllegalStateException("Opus decoding failed: " + e.getMessage(), e);
            }
        }

        @Override
        public synchronized void close() {
            decoder = null;
        }
    }

    /** 0..100: the RMS of the frame, where a full-scale sine gives 100. */
    static int level(short[] pcm) {
        double sum = 0;
        for (short s : pcm) sum += (double) s * s;
        double rms = Math.sqrt(sum / Math.max(1, pcm.length));
        return (int) Math.min(100, Math.round(rms * Math.sqrt(2) * 100 / 32767));
    }

    /** One frame of a 440 Hz tone at the given level (0..100), continuing at sample offset start. */
    static short[] tone(int level, long start) {
        short[] pcm = new short[FRAME_SIZE];
        double amplitude = Math.max(0, Math.min(100, level)) / 100.0 * 32767;
        for (int i = 0; i < FRAME_SIZE; i++) {
            pcm[i] = (short) Math.round(amplitude * Math.sin(2 * Math.PI * 440 * (start + i) / SAMPLE_RATE));
        }
        return pcm;
    }
}
