package com.nortenor.vcmc.svc;

import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.SoundPacket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The VCMC radius of listeners whose distance VCMC forces, remembered per listener and sound stream when SVC
 * routes a proximity sound, so the packet that reaches the listener carries no more than that distance.
 */
final class SvcProximityRanges {
    private static final long STALE_MILLIS = 5_000L;

    private final Map<Key, Range> ranges = new ConcurrentHashMap<>();

    void remember(UUID receiverId, SoundPacket packet, boolean forced, float radius) {
        if (receiverId == null || packet == null) return;
        Key key = new Key(receiverId, packet.getChannelId(), packet.getSender());
        if (forced) {
            ranges.put(key, new Range(radius, System.currentTimeMillis()));
        } else {
            ranges.remove(key);
        }
    }

    /** The packet with its distance limited to the listener's forced radius; the same packet when unchanged. */
    SoundPacket apply(UUID receiverId, SoundPacket packet) {
        Range range = ranges.get(new Key(receiverId, packet.getChannelId(), packet.getSender()));
        if (range == null) return packet;
        if (packet instanceof EntitySoundPacket entity && entity.getDistance() > range.radius) {
            return entity.entitySoundPacketBuilder().distance(range.radius).build();
        }
        if (packet instanceof LocationalSoundPacket locational && locational.getDistance() > range.radius) {
            return locational.locationalSoundPacketBuilder().distance(range.radius).build();
        }
        return packet;
    }

    void expire() {
        long cutoff = System.currentTimeMillis() - STALE_MILLIS;
        ranges.values().removeIf(range -> range.rememberedAt < cutoff);
    }

    void clear() {
        ranges.clear();
    }

    private record Key(UUID receiver, UUID channel, UUID sender) {}

    private record Range(float radius, long rememberedAt) {}
}
