package com.nortenor.vcmc.svc;

import java.util.UUID;

/** VCMC's rules for whether a listener may hear an SVC sound (the rules of Direct voice). */
final class SvcRoutingPolicy {

    enum Route { GROUP, ADDON, PROXIMITY }

    private SvcRoutingPolicy() {}

    /** Either participant may be null (a sound that is not a known player's, or a listener not yet seen). */
    static boolean canHear(Route route, boolean groupsEnabled, boolean hearSpectators,
                           Participant source, Participant listener) {
        if (listener != null && listener.deafened
                || source != null && (source.muted || source.deafened)) {
            return false;
        }
        // Add-on audio and sounds without two known players are left to SVC's own delivery.
        if (source == null || listener == null || route == Route.ADDON) {
            return true;
        }
        if (source.playerId.equals(listener.playerId)) {
            return false;
        }
        if (source.megaphone) {
            return true;
        }
        if (source.spectator && !hearSpectators) {
            return false;
        }
        if (groupsEnabled) {
            if (source.group > 0 && source.group == listener.group && source.groupGlobal) {
                return true;
            }
            if (!canShareOutsideProximity(source, listener)) {
                return false;
            }
        }
        if (route == Route.GROUP) {
            return false;
        }
        if (!source.worldId.equals(listener.worldId)) {
            return false;
        }
        double dx = source.x - listener.x;
        double dy = source.y - listener.y;
        double dz = source.z - listener.z;
        double radius = listener.radius;
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }

    private static boolean canShareOutsideProximity(Participant source, Participant listener) {
        if (source.group == listener.group) {
            return true;
        }
        if (source.group == 0) {
            return listener.group > 0 && listener.groupOutside;
        }
        if (listener.group == 0) {
            return source.groupOutside;
        }
        return source.groupOutside && listener.groupOutside;
    }

    /** A player as the rules see them; radius is +Infinity unless VCMC forces the listener's distance. */
    static final class Participant {
        final UUID playerId;
        final UUID worldId;
        final double x;
        final double y;
        final double z;
        final int group;
        final boolean groupGlobal;
        final boolean groupOutside;
        final boolean muted;
        final boolean deafened;
        final boolean spectator;
        final boolean megaphone;
        final double radius;

        Participant(UUID playerId, UUID worldId, double x, double y, double z, int group,
                    boolean groupGlobal, boolean groupOutside, boolean muted, boolean deafened,
                    boolean spectator, boolean megaphone, double radius) {
            this.playerId = playerId;
            this.worldId = worldId;
            this.x = x;
            this.y = y;
            this.z = z;
            this.group = group;
            this.groupGlobal = groupGlobal;
            this.groupOutside = groupOutside;
            this.muted = muted;
            this.deafened = deafened;
            this.spectator = spectator;
            this.megaphone = megaphone;
            this.radius = radius;
        }
    }
}
