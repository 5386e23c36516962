package com.nortenor.vcmc.svc;

import com.nortenor.vcmc.VCMCPlugin;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiolistener.PlayerAudioListener;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.SoundPacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiConsumer;

/**
 * Loops the SVC audio addressed to VCMC app players back into VCMC: one SVC audio listener per app player,
 * whose packets are handed, on the receiver's own thread, to the callback with the receiving player's id.
 * It also reads and rewrites the sound packets SVC sends to native clients over UDP. Their frame, big-endian:
 * magic 0xFF, receiver UUID, type (2 entity, 3 static, 4 locational), channel UUID, sender UUID,
 * then entity UUID + distance float (entity) or x, y, z doubles + distance float (locational),
 * then the sequence (long), the Opus length (int) and bytes.
 */
final class SvcLoopbackReceiver {
    private static final byte MAGIC = (byte) 0xFF;
    private static final int ENTITY = 2;
    private static final int STATIC = 3;
    private static final int LOCATIONAL = 4;

    private final VCMCPlugin plugin;
    private final VoicechatServerApi api;
    private final BiConsumer<UUID, SoundPacket> callback;
    private final Map<UUID, PlayerAudioListener> listeners = new ConcurrentHashMap<>();
    private final ExecutorService thread;
    private volatile boolean closed;

    private SvcLoopbackReceiver(VCMCPlugin plugin, VoicechatServerApi api,
                                BiConsumer<UUID, SoundPacket> callback) {
        this.plugin = plugin;
        this.api = api;
        this.callback = callback;
        // A single worker runs every task in submission order, so one player's packets reach the
        // callback in the order SVC delivered them. The daemon flag keeps this thread from holding
        // the JVM open.
        this.thread = Executors.newSingleThreadExecutor(runnable -> {
            Thread worker = new Thread(runnable, "VCMC-SVC-Receiver");
            worker.setDaemon(true);
            return worker;
        });
    }

    static SvcLoopbackReceiver create(VCMCPlugin plugin, VoicechatServerApi api,
                                      BiConsumer<UUID, SoundPacket> callback) {
        return new SvcLoopbackReceiver(plugin, api, callback);
    }

    /** Runs the task on the receiver's thread, after the packets already handed over; false once closed. */
    boolean execute(Runnable task) {
        if (closed) return false;
        try {
            thread.execute(() -> {
                // The failure is caught and logged here so that one bad packet does not end the
                // task, and the tasks queued after it still run.
                try {
                    task.run();
                } catch (RuntimeException exception) {
                    plugin.getLogger().warning("[VCMC/SVC] Could not deliver SVC audio: " + exception);
                }
            });
            return true;
        } catch (RejectedExecutionException ignored) {
            return false;
        }
    }

    /** Listens for exactly these players. */
    void reconcile(Set<UUID> playerIds) {
        if (closed) return;
        // The ConcurrentHashMap key view is weakly consistent, so removing entries while iterating
        // it throws no ConcurrentModificationException.
        for (UUID playerId : listeners.keySet()) {
            if (!playerIds.contains(playerId)) remove(playerId);
        }
        for (UUID playerId : playerIds) {
            if (listeners.containsKey(playerId)) continue;
            PlayerAudioListener listener = api.playerAudioListenerBuilder()
                    .setPlayer(playerId)
                    .setPacketListener(packet -> execute(() -> callback.accept(playerId, packet)))
                    .build();
            // Only the call that wins putIfAbsent registers its listener. If SVC refuses the
            // registration, only that listener's entry is removed, so a later reconcile tries
            // again.
            if (listeners.putIfAbsent(playerId, listener) == null && !api.registerAudioListener(listener)) {
                listeners.remove(playerId, listener);
            }
        }
    }

    void remove(UUID playerId) {
        // The null check matters because ConcurrentHashMap.remove throws on a null key.
        PlayerAudioListener listener = playerId == null ? null : listeners.remove(playerId);
        if (listener != null) api.unregisterAudioListener(listener);
    }

    void close() {
        // This is set before the listeners go, so execute and any reconcile call that starts later
        // do nothing.
        closed = true;
        for (UUID playerId : listeners.keySet()) remove(playerId);
        // Tasks still queued are discarded, and the running one is interrupted.
        thread.shutdownNow();
    }

    /** The sound packet SVC is sending to a native client, or null when the datagram is not one. */
    OutgoingAudio decodeOutgoing(SocketAddress address, byte[] raw) {
        if (raw == null || raw.length < 1 || raw[0] != MAGIC) return null;
        try {
            // The offset of 1 skips the magic byte already checked.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw, 1, raw.length - 1));
            UUID receiverId = readUuid(in);
            int kind = in.readUnsignedByte();
            if (kind != ENTITY && kind != LOCATIONAL && kind != STATIC) return null;
            Fields fields = new Fields();
            fields.kind = kind;
            fields.channel = readUuid(in);
            fields.sender = readUuid(in);
            if (kind == ENTITY) {
                fields.entity = readUuid(in);
                fields.distance = in.readFloat();
            } else if (kind == LOCATIONAL) {
                fields.x = in.readDouble();
                fields.y = in.readDouble();
                fields.z = in.readDouble();
                fields.distance = in.readFloat();
            }
            fields.sequence = in.readLong();
            int length = in.readInt();
            // The declared Opus length must match the bytes left exactly, so a frame with trailing
            // or missing bytes is rejected. Headers take 82 bytes for entity, 90 for locational
            // and 62 for static. A 100-byte entity datagram must therefore declare 18.
            if (length < 0 || length != in.available()) return null;
            fields.opus = new byte[length];
            in.readFully(fields.opus);
            // The receiver counts as an app player only while a listener is registered for it.
            return new OutgoingAudio(listeners.containsKey(receiverId), receiverId, fields.packet());
        } catch (IOException exception) {
            // A datagram shorter than its header ends in EOFException, and so in null.
            return null;
        }
    }

    /** The datagram for the same receiver carrying the processed packet. */
    byte[] encodeOutgoing(OutgoingAudio audio, SoundPacket processed) throws IOException {
        // processed must be the decoded packet or one built by its builders, or this cast throws
        // ClassCastException. Kind and sequence come from the packet, and the receiver from audio.
        Fields fields = ((Decoded) processed).fields;
        // The initial capacity of 96 covers the largest header (90 bytes) plus the Opus data, so
        // the buffer should not need to grow.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(96 + fields.opus.length);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(MAGIC);
        writeUuid(out, audio.receiverId);
        out.writeByte(fields.kind);
        writeUuid(out, fields.channel);
        writeUuid(out, fields.sender);
        if (fields.kind == ENTITY) {
            writeUuid(out, fields.entity);
            out.writeFloat(fields.distance);
        } else if (fields.kind == LOCATIONAL) {
            out.writeDouble(fields.x);
            out.writeDouble(fields.y);
            out.writeDouble(fields.z);
            out.writeFloat(fields.distance);
        }
        out.writeLong(fields.sequence);
        out.writeInt(fields.opus.length);
        out.write(fields.opus);
        return bytes.toByteArray();
    }

    private static UUID readUuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }

    private static void writeUuid(DataOutputStream out, UUID id) throws IOException {
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
    }

    static final class OutgoingAudio {
        final boolean appReceiver;
        final UUID receiverId;
        final SoundPacket packet;

        OutgoingAudio(boolean appReceiver, UUID receiverId, SoundPacket packet) {
            this.appReceiver = appReceiver;
            this.receiverId = receiverId;
            this.packet = packet;
        }
    }

    /** What a decoded packet carries; builders copy it, so a rebuilt packet keeps its kind and sequence. */
    private static final class Fields implements Cloneable {
        int kind;
        UUID channel;
        UUID sender;
        long sequence;
        UUID entity;
        double x;
        double y;
        double z;
        float distance;
        byte[] opus;

        /**
         * The clone is shallow: copies share the UUIDs and the opus array. The builders only
         * replace the array reference.
         */
        Fields copy() {
            try {
                return (Fields) clone();
            } catch (CloneNotSupportedException exception) {
                // This cannot happen, because Fields implements Cloneable.
                throw new AssertionError(exception);
            }
        }

        SoundPacket packet() {
            // Any kind other than 2 or 4 becomes static. decodeOutgoing only lets 2, 3 and 4
            // through.
            return kind == ENTITY ? new EntityPacket(this)
                    : kind == LOCATIONAL ? new LocationalPacket(this) : new StaticPacket(this);
        }
    }

    private abstract static class Decoded implements SoundPacket {
        final Fields fields;

        Decoded(Fields fields) {
            this.fields = fields;
        }

        @Override
        public UUID getChannelId() {
            return fields.channel;
        }

        @Override
        public UUID getSender() {
            return fields.sender;
        }

        @Override
        public byte[] getOpusEncodedData() {
            return fields.opus;
        }

        // A decoded packet is only rebuilt as its own kind.
        private Fields copyAs(int kind) {
            if (fields.kind != kind) throw new UnsupportedOperationException("packet kind " + fields.kind);
            return fields.copy();
        }

        @Override
        public EntitySoundPacket.Builder<?> entitySoundPacketBuilder() {
            return new EntityBuilder(copyAs(ENTITY));
        }

        @Override
        public LocationalSoundPacket.Builder<?> locationalSoundPacketBuilder() {
            return new LocationalBuilder(copyAs(LOCATIONAL));
        }

        @Override
        public StaticSoundPacket.Builder<?> staticSoundPacketBuilder() {
            return new StaticBuilder(copyAs(STATIC));
        }
    }

    private static final class EntityPacket extends Decoded implements EntitySoundPacket {
        EntityPacket(Fields fields) {
            super(fields);
        }

        @Override
        public UUID getEntityUuid() {
            return fields.entity;
        }

        @Override
        public float getDistance() {
            return fields.distance;
        }
    }

    private static final class LocationalPacket extends Decoded implements LocationalSoundPacket {
        LocationalPacket(Fields fields) {
            super(fields);
        }

        @Override
        public Position getPosition() {
            // The coordinates are read live from fields, which the builders never touch because
            // they work on copies.
            return new Position() {
                @Override
                public double getX() {
                    return fields.x;
                }

                @Override
                public double getY() {
                    return fields.y;
                }

                @Override
                public double getZ() {
                    return fields.z;
                }
            };
        }

        @Override
        public float getDistance() {
            return fields.distance;
        }
    }

    private static final class StaticPacket extends Decoded implements StaticSoundPacket {
        StaticPacket(Fields fields) {
            super(fields);
        }
    }

    private static final class EntityBuilder implements EntitySoundPacket.Builder<EntityBuilder> {
        private final Fields fields;

        EntityBuilder(Fields fields) {
            this.fields = fields;
        }

        @Override
        public EntityBuilder opusEncodedData(byte[] data) {
            fields.opus = data;
            return this;
        }

        @Override
        public EntityBuilder distance(float distance) {
            fields.distance = distance;
            return this;
        }

        @Override
        public EntitySoundPacket build() {
            // A packet is built from a copy, so later setter calls on this builder do not change
            // packets it already returned.
            return new EntityPacket(fields.copy());
        }
    }

    private static final class LocationalBuilder implements LocationalSoundPacket.Builder<LocationalBuilder> {
        private final Fields fields;

        LocationalBuilder(Fields fields) {
            this.fields = fields;
        }

        @Override
        public LocationalBuilder opusEncodedData(byte[] data) {
            fields.opus = data;
            return this;
        }

        @Override
        public LocationalBuilder distance(float distance) {
            fields.distance = distance;
            return this;
        }

        @Override
        public LocationalSoundPacket build() {
            return new LocationalPacket(fields.copy());
        }
    }

    private static final class StaticBuilder implements StaticSoundPacket.Builder<StaticBuilder> {
        private final Fields fields;

        StaticBuilder(Fields fields) {
            this.fields = fields;
        }

        @Override
        public StaticBuilder opusEncodedData(byte[] data) {
            fields.opus = data;
            return this;
        }

        @Override
        public StaticSoundPacket build() {
            return new StaticPacket(fields.copy());
        }
    }
}
