// Stand-in for the Simple Voice Chat plug-in API (de.maxhenkel.voicechat:voicechat-api): not served by any
// registry here. Only what VCMC calls; the stand-in voicechat plug-in (standin.voicechat) implements it.
package de.maxhenkel.voicechat.api.opus;

// 48 kHz mono; null or empty data decodes one frame of packet-loss concealment.
public interface OpusDecoder {
    short[] decode(byte[] data);

    void close();
}
