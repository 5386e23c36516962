/*
 * Keeps the catalogue of voice sound effects: six builtin names, up to 11 custom definitions
 * stored in sfx.yml, each player's chosen effect, and unsaved environment overrides worked out
 * from where online players stand. load rebuilds everything from the file. Effect edits raise the
 * revision, mark the state dirty, drop the cached snapshot and save, while player choices save
 * without a revision change. getSnapshot numbers nether and the custom effects for clients.
 * refreshEnvironments fills overrides, which getPlayerEffect consults only when a player has made
 * no explicit choice.
 */
package com.nortenor.vcmc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class SfxManager {

    /**
     * isValidEffect accepts these names without any stored definition.
     */
    private static final String[] BUILTIN_NAMES = {
            "normal", "cave", "water", "echo", "radio", "nether"
    };

    private final VCMCPlugin plugin;
    private final File sfxFile;
    /**
     * Keys are normalized names and values are sanitized definitions; load and setEffect both cap
     * the map at 11 entries.
     */
    private final Map<String, JsonObject> effects = new HashMap<String, JsonObject>();
    private final Map<String, String> playerEffects = new HashMap<String, String>();
    /**
     * Never written by save; refreshEnvironments rebuilds these from each player's surroundings.
     */
    private final Map<String, String> overrides = new HashMap<String, String>();
    /**
     * Starts at 1 and wraps back to 1 in bumpRevision, so it never reaches zero or overflows.
     */
    private int revision = 1;
    /**
     * Only set true internally, by load and bumpRevision; callers clear it through setDirty once
     * they have acted on a change.
     */
    private boolean dirty = true;
    /**
     * A null value means getSnapshot must rebuild; load and bumpRevision reset it so a stale
     * numbering is never returned.
     */
    private Snapshot snapshot;

    /**
     * indices maps effect name to numeric index; definitions maps that index, as a string key, to
     * the effect's parameters.
     */
    public static class Snapshot {
        public final Map<String, Integer> indices = new HashMap<String, Integer>();
        public final JsonObject definitions = new JsonObject();
    }

    public SfxManager(VCMCPlugin plugin) {
        this.plugin = plugin;
        this.sfxFile = new File(plugin.getDataFolder(), "sfx.yml");
    }

    /**
     * Clears all maps before reading, so an absent file leaves no effects, no choices and no
     * overrides.
     */
    public synchronized void load() {
        effects.clear();
        playerEffects.clear();
        overrides.clear();
        snapshot = null;
        dirty = true;
        // Without a file the revision keeps whatever value it already had.
        if (!sfxFile.isFile()) return;
        YamlConfiguration config = YamlConfiguration.loadConfiguration(sfxFile);
        // A stored revision of 0 or a negative value is raised to 1.
        revision = Math.max(1, config.getInt("revision", 1));
        ConfigurationSection effectsSection = config.getConfigurationSection("effects");
        if (effectsSection != null) {
            for (String rawName : effectsSection.getKeys(false)) {
                // The cap counts only entries that were actually stored, so after 11 valid effects
                // the remaining keys are ignored in the order getKeys returns them.
                if (effects.size() >= 11) break;
                String name = normalizeName(rawName);
                ConfigurationSection section = effectsSection.getConfigurationSection(rawName);
                // Names that normalize to nothing, such as "!!!", and keys that are not sections
                // are skipped.
                if (name.isEmpty() || section == null) continue;
                JsonObject raw = new JsonObject();
                // Only these eleven keys are copied; numbers stay numeric, while other values
                // become strings, so a base such as "cave" still reaches sanitizeDefinition as a
                // name.
                for (String key : new String[]{"base", "pitch", "gain", "lowpass", "highpass", "q", "distortion", "delay", "feedback", "wet", "dry"}) {
                    if (section.contains(key)) {
                        Object value = section.get(key);
                        if (value instanceof Number) raw.addProperty(key, (Number) value);
                        else if (value != null) raw.addProperty(key, String.valueOf(value));
                    }
                }
                JsonObject definition = sanitizeDefinition(raw);
                if (definition != null) effects.put(name, definition);
            }
        }
        ConfigurationSection playersSection = config.getConfigurationSection("players");
        if (playersSection != null) {
            for (String rawName : playersSection.getKeys(false)) {
                String player = PlayerManager.normalizeKey(rawName);
                String effect = normalizeName(playersSection.getString(rawName));
                // Effects are loaded first, so a player choice naming a custom effect is only kept
                // if that effect survived the cap and sanitizing.
                if (!player.isEmpty() && isValidEffect(effect)) playerEffects.put(player, effect);
            }
        }
    }

    /**
     * Writes effects in sorted order and then the player choices; numeric fields are written as
     * doubles, so base 1 is saved as 1.0 and read back as a Number. A failed write is only logged.
     */
    public synchronized void save() {
        YamlConfiguration config = new YamlConfiguration();
        config.set("version", 1);
        config.set("revision", revision);
        for (String name : getEffectNames()) {
            JsonObject definition = effects.get(name);
            for (Map.Entry<String, JsonElement> entry : definition.entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
                    if (entry.getValue().getAsJsonPrimitive().isNumber()) {
                        config.set("effects." + name + "." + entry.getKey(), entry.getValue().getAsDouble());
                    } else {
                        config.set("effects." + name + "." + entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
        }
        for (Map.Entry<String, String> entry : playerEffects.entrySet()) {
            config.set("players." + entry.getKey(), entry.getValue());
        }
        try {
            plugin.getDataFolder().mkdirs();
            config.save(sfxFile);
        } catch (IOException e) {
            plugin.getLogger().severe("[VCMC] Could not save sfx.yml: " + e.getMessage());
        }
    }

    /**
     * Returns a status word: "name" when the name normalizes to empty, "definition" for a null
     * definition, and "limit" when adding a twelfth new effect. Replacing an existing effect is
     * allowed even at the cap. "ok" means the effect was stored and saved.
     */
    public synchronized String setEffect(String name, JsonObject definition) {
        String normalized = normalizeName(name);
        if (normalized.isEmpty()) return "name";
        JsonObject safe = sanitizeDefinition(definition);
        if (safe == null) return "definition";
        if (!effects.containsKey(normalized) && effects.size() >= 11) return "limit";
        effects.put(normalized, safe);
        bumpRevision();
        return "ok";
    }

    /**
     * Player choices that point at a removed custom effect are dropped. A removed builtin name
     * stays valid, so choices pointing at it are kept.
     */
    public synchronized boolean removeEffect(String name) {
        String normalized = normalizeName(name);
        if (effects.remove(normalized) == null) return false;
        if (!isBuiltin(normalized)) {
            List<String> remove = new ArrayList<String>();
            for (Map.Entry<String, String> entry : playerEffects.entrySet()) {
                if (normalized.equals(entry.getValue())) remove.add(entry.getKey());
            }
            // Keys are gathered first so the map is not changed while it is being iterated.
            for (String player : remove) playerEffects.remove(player);
        }
        bumpRevision();
        return true;
    }

    /**
     * An explicit choice replaces any environment override for that player and is saved at once,
     * without raising the revision.
     */
    public synchronized boolean setPlayerEffect(String player, String effect) {
        String name = PlayerManager.normalizeKey(player);
        String normalized = normalizeName(effect);
        if (name.isEmpty() || !isValidEffect(normalized)) return false;
        playerEffects.put(name, normalized);
        overrides.remove(name);
        save();
        return true;
    }

    public synchronized boolean removePlayerEffect(String player) {
        boolean removed = playerEffects.remove(PlayerManager.normalizeKey(player)) != null;
        if (removed) save();
        return removed;
    }

    public synchronized boolean hasPlayerEffect(String player) {
        return playerEffects.containsKey(PlayerManager.normalizeKey(player));
    }

    public synchronized void clearOverride(String player) {
        overrides.remove(PlayerManager.normalizeKey(player));
    }

    /**
     * Precedence is the explicit choice, then the environment override, then "normal".
     */
    public synchronized String getPlayerEffect(String player) {
        String name = PlayerManager.normalizeKey(player);
        String effect = playerEffects.get(name);
        if (effect == null) effect = overrides.get(name);
        return effect == null ? "normal" : effect;
    }

    public synchronized boolean isValidEffect(String name) {
        String normalized = normalizeName(name);
        return isBuiltin(normalized) || effects.containsKey(normalized);
    }

    /**
     * Returns a sorted copy; this order decides the snapshot indices of custom effects.
     */
    public synchronized List<String> getEffectNames() {
        List<String> names = new ArrayList<String>(effects.keySet());
        Collections.sort(names);
        return names;
    }

    /**
     * Builtin names map to fixed bases: cave 1, water 2, echo and nether 3, radio 4. A custom
     * effect uses its stored base clamped to 0..4, and unknown names or "normal" give 0.
     */
    public synchronized int getBaseIndex(String name) {
        String normalized = normalizeName(name);
        if ("cave".equals(normalized)) return 1;
        if ("water".equals(normalized)) return 2;
        if ("echo".equals(normalized) || "nether".equals(normalized)) return 3;
        if ("radio".equals(normalized)) return 4;
        JsonObject definition = effects.get(normalized);
        return definition != null && definition.has("base") ? Math.max(0, Math.min(4, definition.get("base").getAsInt())) : 0;
    }

    /**
     * Differs from getBaseIndex only for nether, which gets index 5; custom effects still report
     * their base here, not their snapshot index.
     */
    public synchronized int getIndex(String name) {
        String normalized = normalizeName(name);
        if ("nether".equals(normalized)) return 5;
        return getBaseIndex(normalized);
    }

    public synchronized JsonObject getEffectDefinition(String name) {
        String normalized = normalizeName(name);
        JsonObject stored = effects.get(normalized);
        // A stored definition is returned as a deep copy, so a caller editing it cannot change the
        // catalogue.
        if (stored != null) return stored.deepCopy();
        if ("cave".equals(normalized)) return defaultDefinition(1);
        if ("water".equals(normalized)) return defaultDefinition(2);
        if ("echo".equals(normalized)) return defaultDefinition(3);
        if ("radio".equals(normalized)) return defaultDefinition(4);
        if ("nether".equals(normalized)) return netherDefinition();
        // Any unknown name gets the neutral base-0 definition instead of null.
        return defaultDefinition(0);
    }

    // Index 5 is the nether preset; custom effects follow from 6 in sorted name order.
    public synchronized Snapshot getSnapshot() {
        // Every caller gets the same cached object until load or bumpRevision clears it. For
        // example, custom effects "alpha" and "beta" map to 6 and 7.
        if (snapshot != null) return snapshot;
        Snapshot next = new Snapshot();
        next.indices.put("nether", 5);
        next.definitions.add("5", netherDefinition());
        List<String> names = getEffectNames();
        for (int i = 0; i < names.size(); i++) {
            int index = 6 + i;
            next.indices.put(names.get(i), index);
            next.definitions.add(String.valueOf(index), effects.get(names.get(i)).deepCopy());
        }
        snapshot = next;
        return next;
    }

    public synchronized int getRevision() {
        return revision;
    }

    public synchronized boolean isDirty() {
        return dirty;
    }

    public synchronized void setDirty(boolean value) {
        dirty = value;
    }

    /**
     * Only the settings check holds the lock; world lookups run unlocked, and each map update
     * takes the lock on its own.
     */
    public void refreshEnvironments() {
        synchronized (this) {
            if (!plugin.settingEnvironmentalSfx) {
                overrides.clear();
                return;
            }
        }
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            String name = PlayerManager.normalizeKey(player.getName());
            PlayerAudioFlags state = plugin.getPlayerManager().getState(name);
            // Players with no connected state, megaphone users and players with an explicit effect
            // get no override.
            if (state == null
                    || state.connectionState != PlayerAudioFlags.ConnectionState.CONNECTED
                    || plugin.isMegaphone(name)
                    || hasPlayerEffect(name)) {
                removeOverride(name);
                continue;
            }
            // A group that turns off environmental effects clears the override for its members;
            // players without a group continue.
            if (plugin.settingGroups) {
                Integer groupId = plugin.getGroupManager().getGroupNumberOf(name);
                GroupManager.Group group = groupId == null ? null : plugin.getGroupManager().getGroup(groupId);
                if (group != null && !group.environmentalSfx) {
                    removeOverride(name);
                    continue;
                }
            }
            String detected = detectEnvironment(player);
            synchronized (this) {
                // "normal" removes the entry rather than storing it, since getPlayerEffect already
                // falls back to normal.
                if ("normal".equals(detected)) overrides.remove(name);
                else overrides.put(name, detected);
            }
        }
    }

    /**
     * Checks run in a fixed order and the first match wins: lava or water at eye level gives
     * water, the Nether gives nether, the End gives echo. In the overworld, y at or below 0 gives
     * echo, and below 40 a cave biome or an enclosed position also gives echo. For example, a
     * player at y 20 in plains with three ray hits gets echo, while at y 40 or above the result is
     * normal.
     */
    private String detectEnvironment(Player player) {
        Material eye = player.getEyeLocation().getBlock().getType();
        if (plugin.settingEnvironmentLava && eye == Material.LAVA) return "water";
        if (plugin.settingEnvironmentWater && (eye == Material.WATER || player.isInWater())) return "water";
        World.Environment dimension = player.getWorld().getEnvironment();
        if (plugin.settingEnvironmentDimensions && dimension == World.Environment.NETHER) return "nether";
        if (plugin.settingEnvironmentDimensions && dimension == World.Environment.THE_END) return "echo";
        if (plugin.settingEnvironmentCaves && dimension == World.Environment.NORMAL) {
            int y = player.getLocation().getBlockY();
            if (y <= 0) return "echo";
            if (y < 40) {
                try {
                    Biome biome = player.getWorld().getBiome(player.getLocation());
                    NamespacedKey key = biome.getKey();
                    // Uses the biome key path when a key exists, otherwise the lowercased enum
                    // name, so names like "dripstone_caves" and "deep_dark" match.
                    String biomeName = key == null ? biome.name().toLowerCase() : key.getKey().toLowerCase();
                    if (biomeName.contains("cave") || biomeName.contains("deep_dark")) return "echo";
                } catch (Throwable ignored) {
                }
                if (isCeilingCovered(player)) return "echo";
                return "normal";
            }
        }
        return "normal";
    }

    // Casts rays in the six axis directions; at least three block hits within 10 blocks count as enclosed.
    private boolean isCeilingCovered(Player player) {
        // Rays start 1.35 blocks above the feet, roughly head height.
        Location centre = player.getLocation().add(0.0, 1.35, 0.0);
        Vector[] directions = new Vector[]{
                new Vector(1, 0, 0), new Vector(-1, 0, 0), new Vector(0, 1, 0),
                new Vector(0, -1, 0), new Vector(0, 0, 1), new Vector(0, 0, -1)
        };
        int hits = 0;
        for (Vector direction : directions) {
            try {
                // Fluids and passable blocks do not stop a ray, so only solid cover counts as a
                // hit; the loop returns as soon as the third hit is found.
                if (player.getWorld().rayTraceBlocks(centre, direction, 10.0, FluidCollisionMode.NEVER, true) != null) {
                    hits++;
                    if (hits >= 3) return true;
                }
            } catch (Throwable ignored) {
                // Any error while ray tracing counts as not enclosed for this pass.
                return false;
            }
        }
        return false;
    }

    /** Drops every environment override, e.g. when environmental effects are switched off. */
    public synchronized void stopAll() {
        overrides.clear();
    }

    private synchronized void removeOverride(String player) {
        overrides.remove(player);
    }

    private synchronized void bumpRevision() {
        // Wraps from Integer.MAX_VALUE - 1 straight to 1, then marks the state dirty, drops the
        // snapshot and saves the file.
        revision = revision >= Integer.MAX_VALUE - 1 ? 1 : revision + 1;
        dirty = true;
        snapshot = null;
        save();
    }

    /**
     * Trims, lowercases, removes every character except a-z, 0-9, underscore and hyphen, then cuts
     * to 24 characters. For example, " My Echo! " becomes "myecho", and null becomes "".
     */
    public static String normalizeName(String value) {
        if (value == null) return "";
        String clean = value.trim().toLowerCase().replaceAll("[^a-z0-9_-]", "");
        return clean.length() > 24 ? clean.substring(0, 24) : clean;
    }

    public static boolean isBuiltin(String name) {
        for (String builtin : BUILTIN_NAMES) {
            if (builtin.equals(name)) return true;
        }
        return false;
    }

    /**
     * Starts from the default for the resolved base and overwrites only fields present in the
     * source, each clamped to its range; extra keys are dropped. A numeric base is truncated and
     * clamped to 0..4 (2.9 gives 2), while a base name is mapped like getBaseIndex, with unknown
     * names giving 0. Only a null source returns null.
     */
    public static JsonObject sanitizeDefinition(JsonObject source) {
        if (source == null) return null;
        String base = source.has("base") && source.get("base").isJsonPrimitive()
                && source.getAsJsonPrimitive("base").isString()
                ? normalizeName(source.get("base").getAsString()) : "normal";
        int baseIndex = source.has("base") && source.get("base").isJsonPrimitive()
                && source.getAsJsonPrimitive("base").isNumber()
                ? clamp(source.get("base").getAsDouble(), 0, 4)
                : ("cave".equals(base) ? 1 : ("water".equals(base) ? 2 : ("echo".equals(base) || "nether".equals(base) ? 3 : ("radio".equals(base) ? 4 : 0))));
        JsonObject target = defaultDefinition(baseIndex);
        clampField(source, target, "pitch", -6.0, 6.0);
        clampField(source, target, "gain", -12.0, 6.0);
        clampField(source, target, "lowpass", 0.0, 20000.0);
        clampField(source, target, "highpass", 0.0, 10000.0);
        clampField(source, target, "q", 0.1, 10.0);
        clampField(source, target, "distortion", 0.0, 30.0);
        clampField(source, target, "delay", 0.0, 500.0);
        clampField(source, target, "feedback", 0.0, 0.85);
        clampField(source, target, "wet", 0.0, 1.0);
        clampField(source, target, "dry", 0.0, 1.0);
        double lowpass = target.get("lowpass").getAsDouble();
        double highpass = target.get("highpass").getAsDouble();
        // A value of 0 turns a filter off. When both filters are on and would cross, highpass is
        // set 20 Hz below lowpass, with a floor of 20: lowpass 1000 and highpass 1500 give 980,
        // and lowpass 30 gives 20.
        if (lowpass > 0.0 && highpass > 0.0 && highpass >= lowpass) {
            target.addProperty("highpass", Math.max(20.0, lowpass - 20.0));
        }
        return target;
    }

    /**
     * Bases 1 to 4 get their own filter and echo settings; 0 and any other value give a neutral
     * pass-through with no filters, wet 0 and dry 1.
     */
    private static JsonObject defaultDefinition(int baseIndex) {
        JsonObject out = new JsonObject();
        out.addProperty("base", baseIndex);
        out.addProperty("pitch", 0);
        out.addProperty("gain", 0);
        out.addProperty("lowpass", baseIndex == 1 ? 1800 : (baseIndex == 2 ? 500 : (baseIndex == 3 ? 6000 : (baseIndex == 4 ? 3000 : 0))));
        out.addProperty("highpass", baseIndex == 4 ? 300 : 0);
        out.addProperty("q", baseIndex == 2 ? 1.2 : 0.707);
        out.addProperty("distortion", baseIndex == 4 ? 8 : 0);
        out.addProperty("delay", baseIndex == 1 ? 140 : (baseIndex == 3 ? 180 : 0));
        out.addProperty("feedback", baseIndex == 1 ? 0.50 : (baseIndex == 3 ? 0.28 : 0.0));
        out.addProperty("wet", baseIndex == 1 ? 0.55 : (baseIndex == 3 ? 0.40 : 0.0));
        out.addProperty("dry", baseIndex == 1 ? 0.70 : (baseIndex == 3 ? 0.85 : 1.0));
        return out;
    }

    /**
     * Starts from the neutral preset and changes only the filter, distortion and echo fields, so
     * its base field stays 0.
     */
    private static JsonObject netherDefinition() {
        JsonObject out = defaultDefinition(0);
        out.addProperty("lowpass", 4800);
        out.addProperty("highpass", 80);
        out.addProperty("distortion", 2.5);
        out.addProperty("delay", 65);
        out.addProperty("feedback", 0.12);
        out.addProperty("wet", 0.18);
        out.addProperty("dry", 0.95);
        return out;
    }

    /**
     * Missing keys keep the default. Values that cannot be read as a number, or that are NaN or
     * infinite, also leave the default, while a numeric string such as "3" is parsed.
     */
    private static void clampField(JsonObject source, JsonObject target, String key, double min, double max) {
        if (!source.has(key)) return;
        try {
            double value = source.get(key).getAsDouble();
            if (Double.isFinite(value)) target.addProperty(key, Math.max(min, Math.min(max, value)));
        } catch (RuntimeException ignored) { }
    }

    /**
     * The cast truncates toward zero before clamping, so 3.7 gives 3, -0.5 gives 0, and NaN gives
     * 0.
     */
    private static int clamp(double value, int min, int max) {
        return Math.max(min, Math.min(max, (int) value));
    }
}
