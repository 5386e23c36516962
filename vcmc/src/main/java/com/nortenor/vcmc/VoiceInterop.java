package com.nortenor.vcmc;

import java.util.UUID;

/** What the plug-in asks of an outside voice mod (Simple Voice Chat); NONE when there is none. */
public interface VoiceInterop {

    VoiceInterop NONE = new VoiceInterop() {};

    default boolean isAvailable() { return false; }

    default boolean handlesRouting() { return false; }

    default boolean usesServerAudio(UUID playerId) { return false; }

    default boolean isExternalClient(UUID playerId) { return false; }

    default boolean usesExternalUi(UUID playerId) { return false; }

    default boolean isExternalDeafened(UUID playerId) { return false; }

    default int getVoiceLevel(UUID playerId) { return 0; }

    default boolean connectVcmc(UUID playerId) { return false; }

    default boolean acceptVcmcOpus(UUID playerId, byte[] opus) { return false; }

    default boolean acceptVcmcPcm(UUID playerId, short[] pcm, int sampleRate, int channels) { return false; }

    default void finishVcmcSpeech(UUID playerId) {}

    default void disconnectVcmc(UUID playerId) {}

    default void close() {}
}
