// Stand-in for the Simple Voice Chat plug-in API (de.maxhenkel.voicechat:voicechat-api): not served by any
// registry here. Only what VCMC calls; the stand-in voicechat plug-in (standin.voicechat) implements it.
package de.maxhenkel.voicechat.api.packets;

// A packet whose audio can be turned into a sound packet (builders start from this packet's data).
public interface ConvertablePacket extends Packet {
    EntitySoundPacket.Builder<?> entitySoundPacketBuilder();

    LocationalSoundPacket.Builder<?> locationalSoundPacketBuilder();

    StaticSoundPacket.Builder<?> staticSoundPacketBuilder();

    @Deprecated
    default StaticSoundPacket toStaticSoundPacket() {
        return staticSoundPacketBuilder().build();
    }
}
