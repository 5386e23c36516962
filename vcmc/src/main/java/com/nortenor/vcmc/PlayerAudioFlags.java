package com.nortenor.vcmc;

/**
 * A player's voice state: PlayerManager writes it from the relay/clients, CoordTask pushes it back.
 * One field per concept; the names other copies used for the same thing are noted beside each.
 */
public class PlayerAudioFlags {

    public enum ConnectionState { PENDING, CONNECTED }

    public ConnectionState connectionState = ConnectionState.PENDING; // was PlayerProfile/PlayerState.state
    public boolean hysteresis;                                        // reported on enough ticks (PlayerState.reported)
    public int onCount;
    public int offCount;
    public long holdUntil;                                            // speaking-icon hold
    public boolean disconnectNotified;
    public long connectedSince;                                       // PlayerState.connectedAt
    public final long joinTime = System.currentTimeMillis();          // PlayerState.createdAt
    public long forceRefreshAt;

    // mute
    public boolean speaking;        // effective mute, shown as "off" (PlayerState.muted)
    public boolean selfMuted;       // self mute (PlayerProfile.forcedSpeaking, PlayerState.localMuted/clientMuted)
    public int selfMuteTicks;       // self-mute push ticks (forcedSpeakingTtl, localMutePending)
    public boolean latched;         // forced mute (forceMuted, serverMuted, adminMuted, muteRequested)
    public int forceMuteTicks;      // forced-mute push ticks (latchedTtl, muteRequestPending)

    // deafen (DirectVoiceServer's muted/tunnelMuted/silenced are these three)
    public boolean effectiveDeafened; // self or forced (PlayerState.deafened)
    public boolean deafened;          // self deafen (selfDeafened, clientDeafened; PlayerState.serverDeafened)
    public int selfDeafenTicks;       // self-deafen push ticks (deafenedTtl, serverDeafenPending)
    public boolean serverDeafened;    // forced deafen (forceDeafened, adminDeafened; PlayerState.selfDeafened)
    public int forceDeafenTicks;      // forced-deafen push ticks (serverDeafenedTtl, selfDeafenPending)

    // last position sent to the relay (lastScore/lastTabScore/lastNameTagScore/lastEntryCode, lastIndex)
    public int lastX = Integer.MIN_VALUE;
    public int lastY = Integer.MIN_VALUE;
    public int lastZ = Integer.MIN_VALUE;
    public int lastDimension = -1;
    public String lastDimensionId;
    public float lastYaw = Float.NaN;
}
