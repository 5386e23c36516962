package com.nortenor.vcmc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * Direct voice wire format, protocol 3. All numbers big-endian; UUID = msb i64, lsb i64.
 *
 * UDP datagram (at most 1400 bytes):
 *   "VCMC"(4) | u8 version=3 | u8 type | sessionId(16) | u64 sequence   -- 30-byte clear header
 *   AES-256-GCM(body), 16-byte tag appended                             -- overhead 46, so body <= 1354
 *   AAD = the 30 header bytes; nonce = 4 zero bytes | u64 sequence.
 *   Keys: HMAC-SHA256(secret32, "vcmc-direct-c2s-v1") client->server,
 *         HMAC-SHA256(secret32, "vcmc-direct-s2c-v1") server->client.
 *   Types: 1 auth (C->S body: i32 capabilities, empty = 0), 2 auth ack (empty),
 *          3 voice, 4 keepalive (any body), 5 keepalive echo (same body).
 *
 * Voice bodies (UDP type 3, and clear text in vcmc:tunnel_up / vcmc:tunnel_down):
 *   client voice (C->S): u32 clientFrame | u8 level 0..100 | u16 len | opus[len]    (8 bytes at least)
 *   native spatial (S->C): u8 kind=1 | source(16) | u32 sequence | f32 x | f32 y | f32 z | u8 route
 *                          | u8 flags (1 = local spatial playback) | u8 occlusion | u8 soundEffect
 *                          | u16 len | opus[len]
 *   native spatial pair:   kind=2, same fields, sequence = first frame's, then u16 len1 | opus1 | u16 len2 | opus2
 *   app frame (S->C):      u8 kind=3 | source(16) | u32 sequence | f32 volume 0..2 | f32 pan -1..1 (+ = right)
 *                          | u8 occlusion | u8 soundEffect | u16 len | opus[len]
 *   app frame pair:        kind=4, same fields, then u16 len1 | opus1 | u16 len2 | opus2
 *   An Opus frame is 1..1275 bytes.
 */
public final class VoiceCodec {

    private static final int VERSION = 3;
    private static final int HEADER_LENGTH = 30;
    private static final int TAG_LENGTH = 16;
    private static final int MAX_BODY = 1354;
    private static final int MAX_OPUS = 1275;

    private static final int SPATIAL_HEADER = 37;
    private static final int FRAME_HEADER = 31;
    private static final ThreadLocal<Cipher> CIPHERS = new ThreadLocal<Cipher>();

    private VoiceCodec() {}

    public static final class PacketHeader {
        public final UUID sessionId;
        public final int type;
        public final long sequence;

        PacketHeader(UUID sessionId, int type, long sequence) {
            this.sessionId = sessionId;
            this.type = type;
            this.sequence = sequence;
        }
    }

    public static final class DecodedVoice {
        public final byte[] payload;
        public final int level;

        DecodedVoice(byte[] payload, int level) {
            this.payload = payload;
            this.level = level;
        }
    }

    public static final class CipherKey {
        final SecretKeySpec key;

        CipherKey(SecretKeySpec key) {
            this.key = key;
        }
    }

    public static CipherKey deriveKey(byte[] secret, String label) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return new CipherKey(new SecretKeySpec(mac.doFinal(label.getBytes(StandardCharsets.UTF_8)), "AES"));
    }

    public static PacketHeader parseHeader(byte[] datagram) {
        if (datagram == null || datagram.length < HEADER_LENGTH + TAG_LENGTH) return null;
        ByteBuffer in = ByteBuffer.wrap(datagram);
        if (in.get() != 'V' || in.get() != 'C' || in.get() != 'M' || in.get() != 'C') return null;
        if ((in.get() & 0xff) != VERSION) return null;
        int type = in.get() & 0xff;
        UUID sessionId = new UUID(in.getLong(), in.getLong());
        return new PacketHeader(sessionId, type, in.getLong());
    }

    public static byte[] decrypt(byte[] datagram, PacketHeader header, CipherKey key)
            throws GeneralSecurityException {
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, header.sequence);
        cipher.updateAAD(datagram, 0, HEADER_LENGTH);
        return cipher.doFinal(datagram, HEADER_LENGTH, datagram.length - HEADER_LENGTH);
    }

    public static int writePacket(
            UUID sessionId, int type, long sequence, byte[] body, int offset, int length, CipherKey key, byte[] out)
            throws GeneralSecurityException {
        ByteBuffer header = ByteBuffer.wrap(out, 0, HEADER_LENGTH);
        header.put((byte) 'V').put((byte) 'C').put((byte) 'M').put((byte) 'C');
        header.put((byte) VERSION).put((byte) type);
        header.putLong(sessionId.getMostSignificantBits()).putLong(sessionId.getLeastSignificantBits());
        header.putLong(sequence);
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key, sequence);
        cipher.updateAAD(out, 0, HEADER_LENGTH);
        return HEADER_LENGTH + cipher.doFinal(body, offset, length, out, HEADER_LENGTH);
    }

    private static Cipher cipher(int mode, CipherKey key, long sequence) throws GeneralSecurityException {
        Cipher cipher = CIPHERS.get();
        if (cipher == null) {
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
            CIPHERS.set(cipher);
        }
        byte[] nonce = ByteBuffer.allocate(12).putInt(0).putLong(sequence).array();
        cipher.init(mode, key.key, new GCMParameterSpec(TAG_LENGTH * 8, nonce));
        return cipher;
    }

    public static int readFlags(byte[] body) {
        return body == null || body.length < 4 ? 0 : ByteBuffer.wrap(body).getInt();
    }

    public static DecodedVoice decodeVoice(byte[] body) {
        if (body == null || body.length < 8) return null;
        ByteBuffer in = ByteBuffer.wrap(body);
        in.getInt();
        int level = in.get() & 0xff;
        int length = in.getShort() & 0xffff;
        if (level > 100 || length < 1 || length > MAX_OPUS || length != in.remaining()) return null;
        byte[] opus = new byte[length];
        in.get(opus);
        return new DecodedVoice(opus, level);
    }

    public static int encodeSpatial(
            UUID source, int sequence, float x, float y, float z, int route,
            boolean localPlaybackSpatial, int occlusion, int soundEffect, byte[] opus, byte[] out) {
        ByteBuffer buffer = spatialHeader(1, source, sequence, x, y, z, route, localPlaybackSpatial,
                occlusion, soundEffect, out);
        putOpus(buffer, opus);
        return buffer.position();
    }

    public static int encodeSpatialPair(
            UUID source, int firstSequence, float x, float y, float z, int route,
            boolean localPlaybackSpatial, int occlusion, int soundEffect, byte[] first, byte[] second, byte[] out) {
        ByteBuffer buffer = spatialHeader(2, source, firstSequence, x, y, z, route, localPlaybackSpatial,
                occlusion, soundEffect, out);
        putOpus(buffer, first);
        putOpus(buffer, second);
        return buffer.position();
    }

    public static int encodeFrame(
            UUID source, int sequence, float volume, float pan, int occlusion, int soundEffect,
            byte[] opus, byte[] out) {
        ByteBuffer buffer = frameHeader(3, source, sequence, volume, pan, occlusion, soundEffect, out);
        putOpus(buffer, opus);
        return buffer.position();
    }

    public static int encodeFramePair(
            UUID source, int firstSequence, float volume, float pan, int occlusion, int soundEffect,
            byte[] first, byte[] second, byte[] out) {
        ByteBuffer buffer = frameHeader(4, source, firstSequence, volume, pan, occlusion, soundEffect, out);
        putOpus(buffer, first);
        putOpus(buffer, second);
        return buffer.position();
    }

    public static boolean canPairFrames(boolean nativeDest, boolean localSpatial, byte[] previous, byte[] current) {
        if (previous == null || current == null || (nativeDest && !localSpatial)) return false;
        int header = nativeDest ? SPATIAL_HEADER : FRAME_HEADER;
        return header + 4 + previous.length + current.length <= MAX_BODY;
    }

    private static ByteBuffer spatialHeader(
            int kind, UUID source, int sequence, float x, float y, float z, int route,
            boolean localPlaybackSpatial, int occlusion, int soundEffect, byte[] out) {
        ByteBuffer buffer = ByteBuffer.wrap(out);
        buffer.put((byte) kind);
        buffer.putLong(source.getMostSignificantBits()).putLong(source.getLeastSignificantBits());
        buffer.putInt(sequence).putFloat(x).putFloat(y).putFloat(z);
        buffer.put((byte) route).put((byte) (localPlaybackSpatial ? 1 : 0));
        buffer.put((byte) occlusion).put((byte) soundEffect);
        return buffer;
    }

    private static ByteBuffer frameHeader(
            int kind, UUID source, int sequence, float volume, float pan, int occlusion, int soundEffect, byte[] out) {
        ByteBuffer buffer = ByteBuffer.wrap(out);
        buffer.put((byte) kind);
        buffer.putLong(source.getMostSignificantBits()).putLong(source.getLeastSignificantBits());
        buffer.putInt(sequence).putFloat(volume).putFloat(pan);
        buffer.put((byte) occlusion).put((byte) soundEffect);
        return buffer;
    }

    private static void putOpus(ByteBuffer buffer, byte[] opus) {
        buffer.putShort((short) opus.length).put(opus);
    }
}
