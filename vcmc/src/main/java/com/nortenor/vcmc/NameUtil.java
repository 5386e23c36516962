package com.nortenor.vcmc;

/** Names of sound effects, as the SFX catalog stores them. */
public final class NameUtil {

    private NameUtil() {
    }

    /** Trimmed, lower case, only a-z 0-9 _ -, at most 24 characters; "" for null. */
    public static String normalizeName(String value) {
        // Delegates so sound names here and in SfxManager always normalize the same way.
        return SfxManager.normalizeName(value);
    }
}
