/*
 * Unit tests of the bridge's rules that run without a server: SvcRoutingPolicy.canHear across
 * routes and participant flags, SvcPcmNormalizer's 20 ms mono frames at 48 kHz,
 * SvcLoopbackReceiver's decoding and re-encoding of a sound frame, SvcProximityRanges'
 * per-listener forced distances, and SvcSpatialAudio's volume and pan. The at and with helpers
 * build Participant values on one shared world at y 64, z 0, and entityFrame writes the byte
 * layout the receiver is expected to parse.
 */
package com.nortenor.vcmc.svc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortenor.vcmc.svc.SvcRoutingPolicy.Participant;
import com.nortenor.vcmc.svc.SvcRoutingPolicy.Route;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.SoundPacket;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** The bridge's rules that need no server: routing, PCM frames, forced ranges, spatial gain, the UDP frame. */
class SvcRulesTest {
    /**
     * Every participant built by at shares this world; a fresh random UUID stands for a different
     * world.
     */
    private static final UUID WORLD = UUID.randomUUID();

    /**
     * Builds a participant at (x, 64, 0) with the given group and flags, never muted, deafened,
     * spectator or megaphone; the last argument is the forced listener radius.
     */
    private static Participant at(double x, int group, boolean global, boolean outside, double radius) {
        return new Participant(UUID.randomUUID(), WORLD, x, 64, 0, group, global, outside,
                false, false, false, false, radius);
    }

    /**
     * Copies id, position, group flags and radius, and replaces only the world and the four flags,
     * in the order muted, deafened, spectator, megaphone.
     */
    private static Participant with(Participant p, UUID world, boolean muted, boolean deafened,
                                    boolean spectator, boolean megaphone) {
        return new Participant(p.playerId, world, p.x, p.y, p.z, p.group, p.groupGlobal, p.groupOutside,
                muted, deafened, spectator, megaphone, p.radius);
    }

    @Test
    void routingFollowsVcmcRules() {
        // An infinite radius means no forced radius; the first boolean to canHear turns groups on,
        // and the third decides whether a spectator speaker is heard.
        double free = Double.POSITIVE_INFINITY;
        Participant speaker = at(0, 0, false, false, free);
        Participant near = at(10, 0, false, false, free);
        assertTrue(SvcRoutingPolicy.canHear(Route.PROXIMITY, true, true, speaker, near));
        assertFalse(SvcRoutingPolicy.canHear(Route.PROXIMITY, true, true, speaker, speaker), "not oneself");
        // A muted speaker is heard by nobody, even a listener ten blocks away in the same world.
        assertFalse(SvcRoutingPolicy.canHear(Route.PROXIMITY, true, true, with(speaker, WORLD, true, false, false, false), near));
        assertFalse(SvcRoutingPolicy.canHear(Route.ADDON, true, true, null, with(near, WORLD, false, true, false, false)),
                "a deafened listener hears no add-on audio either");
        // Add-on audio ignores distance, group and radius: a listener 5000 blocks away in group 3
        // with radius 10 still hears it.
        assertTrue(SvcRoutingPolicy.canHear(Route.ADDON, true, true, speaker, at(5000, 3, false, false, 10)));
        assertFalse(SvcRoutingPolicy.canHear(Route.PROXIMITY, true, true, speaker, with(near, UUID.randomUUID(), false, false, false, false)));
        assertFalse(SvcRoutingPolicy.canHear(Route.PROXIMITY, true, false, with(speaker, WORLD, false, false, true, false), near));
        assertTrue(SvcRoutingPolicy.canHear(Route.PROXIMITY, true, true, with(speaker, WORLD, false, false, true, false), near));
        // Forced listener radius; SVC's own distance otherwise.
        assertFalse(SvcRoutingPolicy.canHear(Route.PROXIMITY, true, true, speaker, at(10.5, 0, false, false, 10)));
        // Distance 10 against radius 10 is heard while 10.5 is not, so the forced bound is
        // inclusive.
        assertTrue(SvcRoutingPolicy.canHear(Route.PROXIMITY, true, true, speaker, at(10, 0, false, false, 10)));

        // Groups: global members hear each other anywhere; a plain group keeps its members to themselves.
        Participant globalA = at(0, 1, true, false, free);
        // A global group member in another world, 9000 blocks away, still hears on the GROUP
        // route.
        Participant globalFar = with(at(9000, 1, true, false, free), UUID.randomUUID(), false, false, false, false);
        assertTrue(SvcRoutingPolicy.canHear(Route.GROUP, true, true, globalA, globalFar));
        // In a plain group two members one block apart hear nothing on the GROUP route but do hear
        // each other on PROXIMITY, and a non-member nearby does not hear them.
        assertFalse(SvcRoutingPolicy.canHear(Route.GROUP, true, true, at(0, 2, false, false, free), at(1, 2, false, false, free)));
        assertTrue(SvcRoutingPolicy.canHear(Route.PROXIMITY, true, true, at(0, 2, false, false, free), at(1, 2, false, false, free)));
        assertFalse(SvcRoutingPolicy.canHear(Route.PROXIMITY, true, true, at(0, 2, false, false, free), near));
        // A global member without the outside flag misses proximity audio from a non-member; with
        // it, the member hears it, and a non-member near an outside member hears that member, but
        // a member of another group does not.
        assertFalse(SvcRoutingPolicy.canHear(Route.PROXIMITY, true, true, speaker, at(1, 1, true, false, free)));
        assertTrue(SvcRoutingPolicy.canHear(Route.PROXIMITY, true, true, speaker, at(1, 1, true, true, free)),
                "outside-proximity group members hear players near them");
        assertTrue(SvcRoutingPolicy.canHear(Route.PROXIMITY, true, true, at(0, 1, true, true, free), near));
        assertFalse(SvcRoutingPolicy.canHear(Route.PROXIMITY, true, true, at(0, 1, true, true, free), at(1, 2, true, false, free)));
        assertTrue(SvcRoutingPolicy.canHear(Route.PROXIMITY, false, true, at(0, 2, false, false, free), near),
                "groups off: proximity only");
        // A megaphone speaker in group 2 reaches a global group 3 member 9000 blocks away.
        assertTrue(SvcRoutingPolicy.canHear(Route.PROXIMITY, true, true,
                with(at(0, 2, false, false, free), WORLD, false, false, false, true), at(9000, 3, true, false, free)),
                "the megaphone reaches everyone");
    }

    @Test
    void browserPcmIsNormalisedToOneMonoFrame() {
        // 960 stereo pairs at 48 kHz make one 20 ms frame; left 1000 and right -3000 average to
        // -1000.
        short[] stereo = new short[1920];
        for (int i = 0; i < 960; i++) {
            stereo[2 * i] = 1000;
            stereo[2 * i + 1] = -3000;
        }
        short[] mono = SvcPcmNormalizer.normalize(stereo, 48000, 2);
        assertEquals(960, mono.length);
        assertEquals(-1000, mono[0]);
        short[] frame = new short[960];
        // An already valid mono frame comes back as the same array.
        assertSame(frame, SvcPcmNormalizer.normalize(frame, 48000, 1));
        // Input at 44.1 kHz is rejected even though 882 samples are 20 ms there; 10 ms at 48 kHz,
        // three channels and empty input also give null.
        assertNull(SvcPcmNormalizer.normalize(new short[882], 44100, 1));
        assertNull(SvcPcmNormalizer.normalize(new short[480], 48000, 1));
        assertNull(SvcPcmNormalizer.normalize(new short[2880], 48000, 3));
        assertNull(SvcPcmNormalizer.normalize(new short[0], 48000, 1));
    }

    @Test
    void forcedRangesAndSpatialGain() throws IOException {
        // Only decodeOutgoing and encodeOutgoing are used, so a no-op callback and null arguments
        // serve here.
        SvcLoopbackReceiver receiver = SvcLoopbackReceiver.create(null, null, (id, packet) -> { });
        UUID listener = UUID.randomUUID();
        UUID speaker = UUID.randomUUID();
        // The frame carries distance 48 and three Opus bytes.
        byte[] raw = entityFrame(listener, speaker, 48f, new byte[] {1, 2, 3});
        SvcLoopbackReceiver.OutgoingAudio audio = receiver.decodeOutgoing(null, raw);
        assertFalse(audio.appReceiver);
        assertEquals(listener, audio.receiverId);
        assertEquals(speaker, audio.packet.getSender());
        // A three-byte input that begins with 0xFF decodes to null rather than throwing.
        assertNull(receiver.decodeOutgoing(null, new byte[] {(byte) 0xFF, 1, 2}), "not a sound frame");
        // Re-encoding the unchanged packet reproduces the input byte for byte.
        assertArrayEquals(raw, receiver.encodeOutgoing(audio, audio.packet));

        SvcProximityRanges ranges = new SvcProximityRanges();
        // When the flag is false, apply returns the same packet.
        ranges.remember(listener, audio.packet, false, 10f);
        assertSame(audio.packet, ranges.apply(listener, audio.packet), "no forced distance: unchanged");
        // With the flag true, apply returns a new packet with distance 10, and only for this
        // listener.
        ranges.remember(listener, audio.packet, true, 10f);
        SoundPacket limited = ranges.apply(listener, audio.packet);
        assertEquals(10f, ((EntitySoundPacket) limited).getDistance());
        assertSame(audio.packet, ranges.apply(UUID.randomUUID(), audio.packet), "only for that listener");
        // The rewritten frame is the same frame with the new distance.
        byte[] rewritten = receiver.encodeOutgoing(audio, limited);
        assertArrayEquals(entityFrame(listener, speaker, 10f, new byte[] {1, 2, 3}), rewritten);
        // clear forgets every remembered range, so apply passes the packet through untouched
        // again.
        ranges.clear();
        assertSame(audio.packet, ranges.apply(listener, audio.packet));
        receiver.close();

        // Listener at (0, 64, 0) with yaw 0, speaker 16 blocks ahead on z, range 48: the volume is
        // e^-1, about 0.368, and the pan is 0.
        SvcSpatialAudio.Gain ahead = SvcSpatialAudio.render(0, 64, 0, 0f, 0, 64, 16, 48f, false, true);
        assertEquals(Math.exp(-1.0), ahead.volume, 1e-6);
        assertEquals(0f, ahead.pan, 1e-6);
        // Facing +z (yaw 0), +x is on the left; facing -x (yaw 90), +z is on the left.
        assertEquals(-1f, SvcSpatialAudio.render(0, 64, 0, 0f, 10, 64, 0, 48f, false, true).pan, 1e-6);
        assertEquals(-1f, SvcSpatialAudio.render(0, 64, 0, 90f, 0, 64, 10, 48f, false, true).pan, 1e-6);
        assertEquals(0f, SvcSpatialAudio.render(0, 64, 0, 0f, 10, 64, 0, 48f, false, false).pan, "spatial audio off");
        // At 49 blocks, beyond the range of 48, the volume is 0.
        assertEquals(0f, SvcSpatialAudio.render(0, 64, 0, 0f, 49, 64, 0, 48f, false, true).volume);
        // With the ninth argument true, zero distance and range 0, the volume is 0.85.
        assertEquals(0.85f, SvcSpatialAudio.render(0, 64, 0, 0f, 0, 64, 0, 0f, true, true).volume);
    }

    /** A sound frame as SVC sends it to a native client (see SvcLoopbackReceiver). */
    private static byte[] entityFrame(UUID receiver, UUID sender, float distance, byte[] opus) throws IOException {
        // The layout is 0xFF, the receiver UUID as two longs, a single byte 2 for the null slot,
        // the sender three times, then the float distance, the long 7, the Opus length and the
        // bytes; with three Opus bytes that is 85 bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0xFF);
        for (UUID id : new UUID[] {receiver, null, sender, sender, sender}) { // type, channel, sender, entity
            // A null slot takes one byte, 2, instead of the sixteen bytes of a UUID.
            if (id == null) {
                out.writeByte(2);
                continue;
            }
            out.writeLong(id.getMostSignificantBits());
            out.writeLong(id.getLeastSignificantBits());
        }
        out.writeFloat(distance);
        out.writeLong(7L);
        out.writeInt(opus.length);
        out.write(opus);
        return bytes.toByteArray();
    }
}
