package com.nortenor.vcmc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The /verify requests waiting for the relay's answer, one per player, each valid for a limited time. */
final class VerificationRegistry {

    static final long TIMEOUT_MS = 120_000L;

    enum VerificationState { ACTIVE, STALE, EXPIRED }

    static final class VerificationEntry {
        final String playerName;
        final String code;
        final long expiresAt;
        boolean sent;

        VerificationEntry(String playerName, String code, long expiresAt) {
            this.playerName = playerName;
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    // key = normalized player name; a new request replaces the player's older one
    private final Map<String, VerificationEntry> entries = new LinkedHashMap<>();

    synchronized void add(String playerName, String code) {
        entries.put(PlayerManager.normalizeKey(playerName),
            new VerificationEntry(playerName, code, System.currentTimeMillis() + TIMEOUT_MS));
    }

    /** Takes the entry out: STALE when it was replaced or already answered, EXPIRED when too old. */
    synchronized VerificationState resolve(VerificationEntry entry) {
        String key = PlayerManager.normalizeKey(entry.playerName);
        if (entries.get(key) != entry) return VerificationState.STALE;
        entries.remove(key);
        return System.currentTimeMillis() >= entry.expiresAt ? VerificationState.EXPIRED : VerificationState.ACTIVE;
    }

    /** Removes and returns the entries whose time ran out. */
    synchronized List<VerificationEntry> expire() {
        long now = System.currentTimeMillis();
        List<VerificationEntry> expired = new ArrayList<>();
        for (Iterator<VerificationEntry> it = entries.values().iterator(); it.hasNext();) {
            VerificationEntry entry = it.next();
            if (now >= entry.expiresAt) {
                expired.add(entry);
                it.remove();
            }
        }
        return expired;
    }

    /** Returns the entries not sent to the relay yet and marks them sent. */
    synchronized List<VerificationEntry> drain() {
        List<VerificationEntry> pending = new ArrayList<>();
        for (VerificationEntry entry : entries.values()) {
            if (entry.sent) continue;
            entry.sent = true;
            pending.add(entry);
        }
        return pending;
    }

    synchronized void clear() {
        entries.clear();
    }
}
