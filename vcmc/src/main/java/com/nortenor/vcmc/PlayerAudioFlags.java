package com.nortenor.vcmc;

/**
 * A player's voice state: PlayerManager writes it from the relay/clients, CoordTask pushes it back.
 */
public class PlayerAudioFlags {

    /**
     * PENDING until PlayerManager sees the player connected; it goes back to PENDING on disconnect
     * or reset.
     */
    public enum ConnectionState { PENDING, CONNECTED }

    public ConnectionState connectionState = ConnectionState.PENDING;
    public boolean hysteresis;                                        // reported on enough ticks
    public int onCount;
    public int offCount;
    public long holdUntil;                                            // speaking-icon hold
    public boolean disconnectNotified;
    public long connectedSince;
    /**
     * Set on construction. PlayerManager creates a new instance on every join, so this is the join
     * time.
     */
    public final long joinTime = System.currentTimeMillis();
    public long forceRefreshAt;

    // mute
    public boolean muted;           // effective mute, shown as "off"
    public boolean selfMuted;       // self mute
    public int selfMuteTicks;       // self-mute push ticks
    public boolean latched;         // forced mute
    public int forceMuteTicks;      // forced-mute push ticks

    // deafen
    public boolean effectiveDeafened; // self or forced
    public boolean deafened;          // self deafen
    public int selfDeafenTicks;       // self-deafen push ticks
    public boolean serverDeafened;    // forced deafen
    public int forceDeafenTicks;      // forced-deafen push ticks

    // last position sent to the relay
    public int lastX = Integer.MIN_VALUE;
    public int lastY = Integer.MIN_VALUE;
    public int lastZ = Integer.MIN_VALUE;
    public int lastDimension = -1;
    public String lastDimensionId;
    public float lastYaw = Float.NaN;
}
