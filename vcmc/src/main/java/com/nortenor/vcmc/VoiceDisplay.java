package com.nortenor.vcmc;

/** The voice-state glyphs of the VCMC font (see rp/), for nametags and the tab list. */
final class VoiceDisplay {

    static final String ICON_ON = "\ue700";
    static final String ICON_MUTED = "\ue701";
    static final String ICON_SPEAKING = "\ue702";
    static final String ICON_DISCONNECTED = "\ue703";
    static final String ICON_DEAFENED = "\ue705";

    private VoiceDisplay() {}

    /** With micOnlyWhileSpeaking the nametag shows the mic only while the player speaks. */
    static String nametagIcon(boolean micOnlyWhileSpeaking, boolean connected, boolean muted,
                              boolean deafened, boolean speaking) {
        if (micOnlyWhileSpeaking) return connected && !muted && !deafened && speaking ? ICON_SPEAKING : "";
        return tabIcon(connected, muted, deafened, speaking);
    }

    static String tabIcon(boolean connected, boolean muted, boolean deafened, boolean speaking) {
        if (!connected) return ICON_DISCONNECTED;
        if (deafened) return ICON_DEAFENED;
        if (muted) return ICON_MUTED;
        return speaking ? ICON_SPEAKING : ICON_ON;
    }

    static boolean speakingFromLevel(double level, boolean connected, boolean muted, boolean deafened) {
        return connected && !muted && !deafened && level > 0.0;
    }

    /** The SVC pack (no icon textures) goes to players whose voice UI is outside Minecraft. */
    static boolean resolveExternalUi(boolean forced, boolean usesExternalUi) {
        return forced || usesExternalUi;
    }
}
