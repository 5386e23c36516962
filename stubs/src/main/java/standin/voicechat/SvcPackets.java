// Stand-in for Simple Voice Chat's packets (not served by any registry here): the microphone and sound packets
// of the API, their builders, and the UDP wire format of the stand-in voice server.
//
// Wire format (big-endian, java.io.DataOutputStream). Real SVC encrypts each packet with the player's secret;
// the stand-in sends it in the clear and names the player in the header instead:
//   client -> server:  0xFF, sender UUID (2 longs), type 1 (microphone), sequence (long), opus length (int), opus
//   server -> client:  0xFF, receiver UUID (2 longs), type (2 entity, 3 static, 4 locational),
//                      channel UUID, sender UUID, [entity: entity UUID, distance (float)]
//                      [locational: x, y, z (doubles), distance (float)], sequence (long), opus length (int), opus
package standin.voicechat;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.packets.ConvertablePacket;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import de.maxhenkel.voicechat.api.packets.SoundPacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

final class SvcPackets {
    static final int MAGIC = 0xFF;
    static final int MIC = 1;
    static final int ENTITY = 2;
    static final int STATIC = 3;
    static final int LOCATIONAL = 4;

    private SvcPackets() {
    }

    record Pos(double x, double y, double z) implements Position {
        public double getX() { return x; }
        public double getY() { return y; }
        public double getZ() { return z; }
    }

    abstract static class Base implements ConvertablePacket {
        final UUID channelId;
        final UUID sender;
        final byte[] data;
        final long sequence;

        Base(UUID channelId, UUID sender, byte[] data, long sequence) {
            this.channelId = channelId;
            this.sender = sender;
            this.data = data == null ? new byte[0] : data;
            this.sequence = sequence;
        }

        public UUID getChannelId() { return channelId; }
        public UUID getSender() { return sender; }
        public byte[] getOpusEncodedData() { return data; }

        @Override
        public EntitySoundPacket.Builder<?> entitySoundPacketBuilder() {
            EntityBuilder b = new EntityBuilder();
            b.from(this);
            b.entity = this instanceof Entity e ? e.entity : sender;
            if (this instanceof Entity e) b.distance = e.distance;
            if (this instanceof Locational l) b.distance = l.distance;
            return b;
        }

        @Override
        public LocationalSoundPacket.Builder<?> locationalSoundPacketBuilder() {
            LocationalBuilder b = new LocationalBuilder();
            b.from(this);
            if (this instanceof Locational l) {
                b.position = l.position;
                b.distance = l.distance;
            }
            if (this instanceof Entity e) b.distance = e.distance;
            return b;
        }

        @Override
        public StaticSoundPacket.Builder<?> staticSoundPacketBuilder() {
            StaticBuilder b = new StaticBuilder();
            b.from(this);
            return b;
        }
    }

    static final class Mic extends Base implements MicrophonePacket {
        Mic(UUID sender, byte[] data, long sequence) {
            super(sender, sender, data, sequence);
        }
    }

    static final class Entity extends Base implements EntitySoundPacket {
        final UUID entity;
        final float distance;

        Entity(UUID channelId, UUID sender, byte[] data, long sequence, UUID entity, float distance) {
            super(channelId, sender, data, sequence);
            this.entity = entity;
            this.distance = distance;
        }

        public UUID getEntityUuid() { return entity; }
        public float getDistance() { return distance; }
    }

    static final class Locational extends Base implements LocationalSoundPacket {
        final Position position;
        final float distance;

        Locational(UUID channelId, UUID sender, byte[] data, long sequence, Position position, float distance) {
            super(channelId, sender, data, sequence);
            this.position = position;
            this.distance = distance;
        }

        public Position getPosition() { return position; }
        public float getDistance() { return distance; }
    }

    static final class Static extends Base implements StaticSoundPacket {
        Static(UUID channelId, UUID sender, byte[] data, long sequence) {
            super(channelId, sender, data, sequence);
        }
    }

    abstract static class Builder<T> {
        UUID channelId;
        UUID sender;
        byte[] data;
        long sequence;

        void from(Base packet) {
            channelId = packet.channelId;
            sender = packet.sender;
            data = packet.data;
            sequence = packet.sequence;
        }

        @SuppressWarnings("unchecked")
        public T opusEncodedData(byte[] data) {
            this.data = data;
            return (T) this;
        }
    }

    static final class EntityBuilder extends Builder<EntityBuilder> implements EntitySoundPacket.Builder<EntityBuilder> {
        UUID entity;
        float distance = (float) SvcServer.VOICE_DISTANCE;

        public EntityBuilder distance(float distance) {
            this.distance = distance;
            return this;
        }

        public EntitySoundPacket build() {
            return new Entity(channelId, sender, data, sequence, entity, distance);
        }
    }

    static final class LocationalBuilder extends Builder<LocationalBuilder>
            implements LocationalSoundPacket.Builder<LocationalBuilder> {
        Position position;
        float distance = (float) SvcServer.VOICE_DISTANCE;

        public LocationalBuilder distance(float distance) {
            this.distance = distance;
            return this;
        }

        public LocationalSoundPacket build() {
            if (position == null) throw new IllegalStateException("A locational sound packet needs a position");
            return new Locational(channelId, sender, data, sequence, position, distance);
        }
    }

    static final class StaticBuilder extends Builder<StaticBuilder> implements StaticSoundPacket.Builder<StaticBuilder> {
        public StaticSoundPacket build() {
            return new Static(channelId, sender, data, sequence);
        }
    }

    static String kind(SoundPacket packet) {
        return packet instanceof EntitySoundPacket ? "entity" : packet instanceof LocationalSoundPacket ? "locational" : "static";
    }

    static byte[] writeMic(UUID sender, byte[] opus, long sequence) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeByte(MAGIC);
            writeUuid(out, sender);
            out.writeByte(MIC);
            out.writeLong(sequence);
            out.writeInt(opus.length);
            out.write(opus);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** A client's microphone packet, or null when the bytes are not one. */
    static Mic readMic(byte[] raw) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw))) {
            if (in.readUnsignedByte() != MAGIC) return null;
            UUID sender = readUuid(in);
            if (in.readUnsignedByte() != MIC) return null;
            long sequence = in.readLong();
            return new Mic(sender, in.readNBytes(in.readInt()), sequence);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    static byte[] writeSound(UUID receiver, SoundPacket packet) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeByte(MAGIC);
            writeUuid(out, receiver);
            out.writeByte(packet instanceof EntitySoundPacket ? ENTITY : packet instanceof LocationalSoundPacket ? LOCATIONAL : STATIC);
            writeUuid(out, packet.getChannelId());
            writeUuid(out, packet.getSender());
            if (packet instanceof EntitySoundPacket e) {
                writeUuid(out, e.getEntityUuid());
                out.writeFloat(e.getDistance());
            } else if (packet instanceof LocationalSoundPacket l) {
                out.writeDouble(l.getPosition().getX());
                out.writeDouble(l.getPosition().getY());
                out.writeDouble(l.getPosition().getZ());
                out.writeFloat(l.getDistance());
            }
            out.writeLong(packet instanceof Base b ? b.sequence : 0L);
            byte[] opus = packet.getOpusEncodedData() == null ? new byte[0] : packet.getOpusEncodedData();
            out.writeInt(opus.length);
            out.write(opus);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    record Addressed(UUID receiver, SoundPacket packet) {
    }

    /** The receiver named in a server packet, and the packet; null when the bytes are not one. */
    static Addressed readSound(byte[] raw) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw))) {
            if (in.readUnsignedByte() != MAGIC) return null;
            UUID receiver = readUuid(in);
            int type = in.readUnsignedByte();
            UUID channel = readUuid(in);
            UUID sender = readUuid(in);
            UUID entity = null;
            Position position = null;
            float distance = 0;
            if (type == ENTITY) {
                entity = readUuid(in);
                distance = in.readFloat();
            } else if (type == LOCATIONAL) {
                position = new Pos(in.readDouble(), in.readDouble(), in.readDouble());
                distance = in.readFloat();
            } else if (type != STATIC) {
                return null;
            }
            long sequence = in.readLong();
            byte[] opus = in.readNBytes(in.readInt());
            SoundPacket packet = type == ENTITY ? new Entity(channel, sender, opus, sequence, entity, distance)
                    : type == LOCATIONAL ? new Locational(channel, sender, opus, sequence, position, distance)
                    : new Static(channel, sender, opus, sequence);
            return new Addressed(receiver, packet);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static void writeUuid(DataOutputStream out, UUID id) throws IOException {
        if (id == null) id = new UUID(0L, 0L);
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
    }

    private static UUID readUuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }
}
