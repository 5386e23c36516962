package com.nortenor.vcmc.svc;

/** Volume and stereo pan of an SVC sound for a VCMC app listener, by Direct voice's law for app audio. */
final class SvcSpatialAudio {

    private SvcSpatialAudio() {}

    /**
     * Positional sounds fade as exp(-3 d / distance) and are silent past the distance; pan is the sine of the
     * bearing from the listener's heading (positive = right), 0 while spatial audio is off.
     * Non-positional sounds play at 0.85, centred.
     */
    static Gain render(double lx, double ly, double lz, float listenerYaw,
                       double sx, double sy, double sz, float distance,
                       boolean nonPositional, boolean spatialEnabled) {
        if (nonPositional) return new Gain(0.85f, 0.0f);
        double dx = sx - lx;
        double dy = sy - ly;
        double dz = sz - lz;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        float volume = distance <= 0f || d > distance ? 0.0f
                : (float) Math.exp(-3.0 * d / distance);
        // Minecraft faces (-sin yaw, cos yaw), so a source's bearing is atan2(-dx, dz).
        float pan = spatialEnabled && d > 0.0
                ? (float) Math.sin(Math.atan2(-dx, dz) - Math.toRadians(listenerYaw)) : 0.0f;
        return new Gain(volume, pan);
    }

    static final class Gain {
        final float volume;
        final float pan;

        Gain(float volume, float pan) {
            this.volume = volume;
            this.pan = pan;
        }
    }
}
