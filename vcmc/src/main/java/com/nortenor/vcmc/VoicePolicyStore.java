/*
 * Holds per-player voice preferences in memory, keyed by normalized player name, and reads and
 * writes them as YAML in the plugin's data folder. Each preference is optional: a global volume,
 * an audio radius and volumes for individual peers. Every public method synchronizes on the store.
 * Setters create a player's entry only for a non-null value and remove it once all of its fields
 * are empty, so the map holds no empty policies. Values are clamped on every write and for
 * fallbacks: volume 0–2, radius 1–50.
 */
package com.nortenor.vcmc;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Persists per-player voice preferences in voice-policies.yml. */
public final class VoicePolicyStore {

    /**
     * Limit on total stored values. The global volume, the radius and each peer volume each count
     * as one (see countEntries).
     */
    private static final int MAX_ENTRIES = 4096;

    private final VCMCPlugin plugin;
    private final File policyFile;
    /**
     * Setters and load keep this map free of empty policies.
     */
    private final Map<String, PlayerPolicy> policies = new HashMap<String, PlayerPolicy>();

    public VoicePolicyStore(VCMCPlugin plugin) {
        this.plugin = plugin;
        this.policyFile = new File(plugin.getDataFolder(), "voice-policies.yml");
    }

    /**
     * Load replaces all in-memory state. A missing file or a missing players section leaves the
     * store empty.
     */
    public synchronized void load() {
        policies.clear();
        if (!policyFile.isFile()) return;

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(policyFile);
        ConfigurationSection players = yaml.getConfigurationSection("players");
        if (players == null) return;

        for (String rawKey : players.getKeys(false)) {
            // Keys are normalized the same way lookups are. Keys that normalize to empty are
            // skipped. If two raw keys normalize alike, the later one replaces the earlier.
            String key = PlayerManager.normalizeKey(rawKey);
            ConfigurationSection section = players.getConfigurationSection(rawKey);
            if (key.isEmpty() || section == null) continue;

            PlayerPolicy policy = new PlayerPolicy();
            // Both ints and doubles are accepted, so "global-volume: 1" loads. Any other type
            // leaves the field unset.
            if (section.isDouble("global-volume") || section.isInt("global-volume")) {
                policy.globalVolume = clampVolume(section.getDouble("global-volume"));
            }
            if (section.isDouble("audio-radius") || section.isInt("audio-radius")) {
                policy.audioRadius = clampAudioRadius(section.getDouble("audio-radius"));
            }

            ConfigurationSection peers = section.getConfigurationSection("peer-volumes");
            if (peers != null) {
                for (String rawPeer : peers.getKeys(false)) {
                    String peer = PlayerManager.normalizeKey(rawPeer);
                    // Each player keeps at most 4096 peer volumes. Non-numeric peer values are
                    // skipped.
                    if (peer.isEmpty() || policy.peerVolumes.size() >= 4096) continue;
                    if (!peers.isDouble(rawPeer) && !peers.isInt(rawPeer)) continue;
                    policy.peerVolumes.put(peer, clampVolume(peers.getDouble(rawPeer)));
                }
            }

            // Empty policies are dropped. Once the loaded entries reach MAX_ENTRIES, later players
            // are skipped.
            if (!policy.isEmpty() && countEntries() < MAX_ENTRIES) policies.put(key, policy);
        }
    }

    /**
     * Builds the file from scratch on each save, so removed entries disappear. An I/O failure is
     * logged and the in-memory state is kept.
     */
    public synchronized void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("version", 1);
        for (Map.Entry<String, PlayerPolicy> entry : policies.entrySet()) {
            String base = "players." + entry.getKey() + '.';
            PlayerPolicy policy = entry.getValue();
            if (policy.globalVolume != null) yaml.set(base + "global-volume", policy.globalVolume);
            if (policy.audioRadius != null) yaml.set(base + "audio-radius", policy.audioRadius);
            for (Map.Entry<String, Double> peer : policy.peerVolumes.entrySet()) {
                yaml.set(base + "peer-volumes." + peer.getKey(), peer.getValue());
            }
        }
        try {
            plugin.getDataFolder().mkdirs();
            yaml.save(policyFile);
        } catch (IOException e) {
            plugin.getLogger().severe("[VCMC] Could not save voice-policies.yml: " + e.getMessage());
        }
    }

    /**
     * The has* methods tell a stored value apart from none. The getters cannot, because they
     * return a fallback when nothing is stored.
     */
    public synchronized boolean hasGlobalVolume(String player) {
        PlayerPolicy policy = policies.get(PlayerManager.normalizeKey(player));
        return policy != null && policy.globalVolume != null;
    }

    public synchronized boolean hasAudioRadius(String player) {
        PlayerPolicy policy = policies.get(PlayerManager.normalizeKey(player));
        return policy != null && policy.audioRadius != null;
    }

    public synchronized boolean hasPeerVolume(String player, String peer) {
        PlayerPolicy policy = policies.get(PlayerManager.normalizeKey(player));
        return policy != null && policy.peerVolumes.containsKey(PlayerManager.normalizeKey(peer));
    }

    /**
     * Null clears the field and never creates a policy, so clearing an unknown player does
     * nothing. Non-null values are clamped: 3.5 becomes 2.0 and NaN becomes 1.0.
     */
    public synchronized void setGlobalVolume(String player, Double volume) {
        String key = PlayerManager.normalizeKey(player);
        if (key.isEmpty()) return;
        PlayerPolicy policy = getOrCreatePolicy(key, volume != null);
        if (policy == null) return;
        policy.globalVolume = volume == null ? null : clampVolume(volume.doubleValue());
        removeIfEmpty(key, policy);
    }

    public synchronized void setAudioRadius(String player, Double radius) {
        String key = PlayerManager.normalizeKey(player);
        if (key.isEmpty()) return;
        PlayerPolicy policy = getOrCreatePolicy(key, radius != null);
        if (policy == null) return;
        policy.audioRadius = radius == null ? null : clampAudioRadius(radius.doubleValue());
        removeIfEmpty(key, policy);
    }

    /**
     * Null removes only that peer. Both the player key and the peer key must be non-empty.
     */
    public synchronized void setPeerVolume(String player, String peer, Double volume) {
        String playerKey = PlayerManager.normalizeKey(player);
        String peerKey = PlayerManager.normalizeKey(peer);
        if (playerKey.isEmpty() || peerKey.isEmpty()) return;
        PlayerPolicy policy = getOrCreatePolicy(playerKey, volume != null);
        if (policy == null) return;
        if (volume == null) policy.peerVolumes.remove(peerKey);
        else policy.peerVolumes.put(peerKey, clampVolume(volume.doubleValue()));
        removeIfEmpty(playerKey, policy);
    }

    /**
     * Stored values come back as saved, since they were clamped on write. A missing value returns
     * the clamped fallback, so a fallback of 5.0 yields 2.0.
     */
    public synchronized double getGlobalVolume(String player, double fallback) {
        PlayerPolicy policy = policies.get(PlayerManager.normalizeKey(player));
        return policy != null && policy.globalVolume != null
                ? policy.globalVolume.doubleValue()
                : clampVolume(fallback);
    }

    public synchronized double getAudioRadius(String player, double fallback) {
        PlayerPolicy policy = policies.get(PlayerManager.normalizeKey(player));
        return policy != null && policy.audioRadius != null
                ? policy.audioRadius.doubleValue()
                : clampAudioRadius(fallback);
    }

    public synchronized double getPeerVolume(String player, String peer, double fallback) {
        PlayerPolicy policy = policies.get(PlayerManager.normalizeKey(player));
        Double value = policy == null ? null : policy.peerVolumes.get(PlayerManager.normalizeKey(peer));
        return value == null ? clampVolume(fallback) : value.doubleValue();
    }

    /**
     * A player with a global volume and three peer volumes counts as 4.
     */
    public synchronized int countEntries() {
        int total = 0;
        for (PlayerPolicy policy : policies.values()) {
            if (policy.globalVolume != null) total++;
            if (policy.audioRadius != null) total++;
            total += policy.peerVolumes.size();
        }
        return total;
    }

    /**
     * Negative requests are refused. With 4094 stored, adding 2 is allowed but adding 3 is not.
     */
    public synchronized boolean canAddEntries(int additional) {
        return additional >= 0 && countEntries() + additional <= MAX_ENTRIES;
    }

    /**
     * The result is the largest of the clamped fallback and every stored radius, so it always lies
     * within 1–50.
     */
    public synchronized double getMaxAudioRadius(double fallback) {
        double max = clampAudioRadius(fallback);
        for (PlayerPolicy policy : policies.values()) {
            if (policy.audioRadius != null) max = Math.max(max, policy.audioRadius.doubleValue());
        }
        return max;
    }

    /**
     * Produces one object per player with camelCase fields. Unset fields are omitted, and
     * peerVolumes appears only when non-empty.
     */
    public synchronized JsonObject toJson() {
        JsonObject root = new JsonObject();
        for (Map.Entry<String, PlayerPolicy> entry : policies.entrySet()) {
            PlayerPolicy policy = entry.getValue();
            JsonObject json = new JsonObject();
            if (policy.globalVolume != null) json.addProperty("globalVolume", policy.globalVolume);
            if (policy.audioRadius != null) json.addProperty("audioRadius", policy.audioRadius);
            if (!policy.peerVolumes.isEmpty()) {
                JsonObject peers = new JsonObject();
                for (Map.Entry<String, Double> peer : policy.peerVolumes.entrySet()) {
                    peers.addProperty(peer.getKey(), peer.getValue());
                }
                json.add("peerVolumes", peers);
            }
            root.add(entry.getKey(), json);
        }
        return root;
    }

    public synchronized Map<String, Double> getPeerVolumes(String player) {
        PlayerPolicy policy = policies.get(PlayerManager.normalizeKey(player));
        if (policy == null || policy.peerVolumes.isEmpty()) return Collections.emptyMap();
        // Returns a read-only snapshot. Later store changes do not show in it, and callers cannot
        // alter the store through it.
        return Collections.unmodifiableMap(new HashMap<String, Double>(policy.peerVolumes));
    }

    /**
     * Creates and registers a policy only when create is true. Otherwise an absent player yields
     * null.
     */
    private PlayerPolicy getOrCreatePolicy(String player, boolean create) {
        PlayerPolicy policy = policies.get(player);
        if (policy == null && create) {
            policy = new PlayerPolicy();
            policies.put(player, policy);
        }
        return policy;
    }

    private void removeIfEmpty(String player, PlayerPolicy policy) {
        if (policy.isEmpty()) policies.remove(player);
    }

    private static double clampVolume(double value) {
        // Non-finite volumes become 1.0. Finite values are limited to 0–2.
        if (!Double.isFinite(value)) return 1.0;
        return Math.max(0.0, Math.min(2.0, value));
    }

    private static double clampAudioRadius(double value) {
        // Non-finite radii become 15.0. Finite values are limited to 1–50, the same range
        // applySettings uses for the global radius.
        if (!Double.isFinite(value)) return 15.0;
        return Math.max(1.0, Math.min(50.0, value));
    }

    private static final class PlayerPolicy {
        /**
         * A null field means the player has no preference for it.
         */
        Double globalVolume;
        Double audioRadius;
        final Map<String, Double> peerVolumes = new HashMap<String, Double>();

        boolean isEmpty() {
            return globalVolume == null && audioRadius == null && peerVolumes.isEmpty();
        }
    }
}
