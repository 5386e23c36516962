package com.nortenor.vcmc;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Voice groups: player groups and admin-managed ("secret") groups numbered 1..255.
 * Members are kept by normalized key; groups are saved to groups.json in the data folder.
 * Pending invitations live only for the session.
 */
public class GroupManager {

    /**
     * Group numbers run 1..255; load and the fixed-number create reject anything outside that
     * range.
     */
    public static final int MAX_GROUP_NUMBER = 255;
    // Simple Voice Chat refuses longer group names, and groups are mirrored there.
    private static final int MAX_NAME_LENGTH = 24;

    /**
     * A player's key is in at most one group's members, and playerGroups maps it to that group's
     * number. Members and invites hold normalized keys, and memberNames maps each key to the
     * display name. Concurrent collections are used because refresh and the getters read them
     * without the lock.
     */
    public static class Group {
        public int number;
        public volatile String name = "";
        public volatile String owner = "";
        public volatile String ownerNorm = "";
        public volatile String password = "";
        public final Set<String> members = ConcurrentHashMap.newKeySet();
        public final Map<String, String> memberNames = new ConcurrentHashMap<>();
        public final Set<String> invites = ConcurrentHashMap.newKeySet();
        public volatile boolean adminManaged;
        public volatile boolean globalVoice;
        public volatile boolean proximityOutside;
        public volatile boolean environmentalSfx;
    }

    private final VCMCPlugin plugin;
    private final File groupsFile;
    private final Map<Integer, Group> groups = new ConcurrentHashMap<>();
    private final Map<String, Integer> playerGroups = new ConcurrentHashMap<>();
    private volatile boolean dirty;
    private BukkitTask saveTask;

    public GroupManager(VCMCPlugin plugin) {
        this.plugin = plugin;
        this.groupsFile = new File(plugin.getDataFolder(), "groups.json");
    }

    // ── Lifecycle ──────────────────────────────────────────────────

    public synchronized void load() {
        // Both maps are cleared first so a reload replaces the state instead of merging into it. A
        // missing file leaves no groups.
        groups.clear();
        playerGroups.clear();
        if (!groupsFile.isFile()) return;
        try (Reader reader = Files.newBufferedReader(groupsFile.toPath(), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            JsonArray list = root.has("groups") ? root.getAsJsonArray("groups") : new JsonArray();
            for (JsonElement element : list) {
                try {
                    JsonObject o = element.getAsJsonObject();
                    int number = o.get("number").getAsInt();
                    // Out-of-range numbers and duplicate numbers are skipped; the first entry with
                    // a number wins.
                    if (number < 1 || number > MAX_GROUP_NUMBER || groups.containsKey(number)) continue;
                    Group g = new Group();
                    g.number = number;
                    g.name = sanitizeName(getString(o, "name"));
                    if (g.name.isEmpty()) g.name = "Group " + number;
                    g.owner = getString(o, "owner");
                    g.ownerNorm = PlayerManager.normalizeKey(getString(o, "ownerNorm"));
                    g.password = getString(o, "password");
                    g.adminManaged = o.has("adminManaged") && o.get("adminManaged").getAsBoolean();
                    g.globalVoice = o.has("globalVoice") && o.get("globalVoice").getAsBoolean();
                    // Outside proximity is only kept together with global voice, the same rule
                    // setGroupFlags enforces.
                    g.proximityOutside = g.globalVoice && o.has("proximityOutside") && o.get("proximityOutside").getAsBoolean();
                    g.environmentalSfx = o.has("environmentalSfx") && o.get("environmentalSfx").getAsBoolean();
                    JsonObject members = o.has("members") ? o.getAsJsonObject("members") : new JsonObject();
                    for (Map.Entry<String, JsonElement> member : members.entrySet()) {
                        String key = PlayerManager.normalizeKey(member.getKey());
                        // The first group listed for a player wins. Later entries for the same key
                        // are dropped so the one-group-per-player rule holds after a load.
                        if (key.isEmpty() || playerGroups.containsKey(key)) continue;
                        g.members.add(key);
                        g.memberNames.put(key, member.getValue().getAsString());
                        playerGroups.put(key, number);
                    }
                    // An empty player group is not restored, as removeFromGroup would have deleted
                    // it. Admin-managed groups are kept even with no members.
                    if (g.members.isEmpty() && !g.adminManaged) continue;
                    groups.put(number, g);
                } catch (RuntimeException e) {
                    // Members of the failed entry were already put into playerGroups before
                    // groups.put ran. This drops every mapping whose group was never stored, so no
                    // key points at a missing group.
                    playerGroups.values().removeIf(n -> !groups.containsKey(n));
                    plugin.getLogger().warning("[VCMC] Skipped a malformed group in groups.json: " + e.getMessage());
                }
            }
            plugin.getLogger().info("[VCMC] Loaded " + groups.size() + " voice group(s).");
        } catch (IOException | RuntimeException e) {
            plugin.getLogger().warning("[VCMC] Could not load groups.json: " + e.getMessage());
        }
    }

    public synchronized void save() {
        JsonArray list = new JsonArray();
        for (Group g : getGroups()) {
            JsonObject o = new JsonObject();
            o.addProperty("number", g.number);
            o.addProperty("name", g.name);
            o.addProperty("owner", g.owner);
            o.addProperty("ownerNorm", g.ownerNorm);
            o.addProperty("password", g.password);
            o.addProperty("adminManaged", g.adminManaged);
            o.addProperty("globalVoice", g.globalVoice);
            o.addProperty("proximityOutside", g.proximityOutside);
            o.addProperty("environmentalSfx", g.environmentalSfx);
            JsonObject members = new JsonObject();
            for (String key : g.members) {
                String display = g.memberNames.get(key);
                members.addProperty(key, display == null ? key : display);
            }
            o.add("members", members);
            list.add(o);
        }
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        root.add("groups", list);
        // Cleared before the write and set again on an IOException, so the next timer tick retries
        // the save.
        dirty = false;
        try {
            plugin.getDataFolder().mkdirs();
            try (Writer writer = Files.newBufferedWriter(groupsFile.toPath(), StandardCharsets.UTF_8)) {
                new GsonBuilder().setPrettyPrinting().create().toJson(root, writer);
            }
        } catch (IOException e) {
            dirty = true;
            plugin.getLogger().severe("[VCMC] Could not save groups.json: " + e.getMessage());
        }
    }

    /** Saves changed groups every five seconds. */
    public void start() {
        // Cancels any earlier timer so repeated start calls never leave two timers running.
        stop();
        // 100 ticks is five seconds at 20 ticks per second. The save runs on the server thread.
        saveTask = plugin.getServer().getScheduler().runTaskTimer(plugin, new Runnable() {
            public void run() { if (dirty) save(); }
        }, 100L, 100L);
    }

    public void stop() {
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
        // Pending changes are written on shutdown instead of waiting for a tick that will not
        // come.
        if (dirty) save();
    }

    /** Drops the session state (pending invitations) and saves the groups. */
    public synchronized void clearSessions() {
        // Invitations are the only per-session state; groups are saved unconditionally.
        for (Group g : groups.values()) g.invites.clear();
        save();
    }

    public void onPlayerJoin(Player player) {
        refresh(player);
    }

    /** Invitations are offered to online players only; they end when the player leaves. */
    public synchronized void onPlayerQuit(String key) {
        for (Group g : groups.values()) g.invites.remove(key);
    }

    /** Keeps the stored display name of a member (and owner) current. */
    public void refresh(Player player) {
        // Members are looked up by normalized key, while the stored display name keeps the
        // player's current spelling.
        String key = PlayerManager.normalizeKey(player.getName());
        Integer number = playerGroups.get(key);
        Group g = number == null ? null : groups.get(number);
        if (g == null) return;
        if (!player.getName().equals(g.memberNames.get(key))) {
            g.memberNames.put(key, player.getName());
            dirty = true;
        }
        if (key.equals(g.ownerNorm) && !player.getName().equals(g.owner)) {
            g.owner = player.getName();
            dirty = true;
        }
    }

    // ── Lookups and lists ──────────────────────────────────────────

    public Group getGroup(int number) {
        return groups.get(number);
    }

    public Integer getGroupNumberOf(String key) {
        return playerGroups.get(key);
    }

    /** Every group, admin-managed ones included, by number. */
    public List<Group> getGroups() {
        // Sorted by number and copied, so callers may filter the list without touching the map.
        List<Group> list = new ArrayList<>(groups.values());
        list.sort(Comparator.comparingInt(g -> g.number));
        return list;
    }

    /** The groups players may see and search (a new list each call). */
    public List<Group> getListedGroups() {
        List<Group> list = getGroups();
        list.removeIf(g -> g.adminManaged);
        return list;
    }

    public List<Group> getInvitations(String key) {
        List<Group> list = getGroups();
        list.removeIf(g -> !g.invites.contains(key));
        return list;
    }

    public List<Integer> globalVoiceGroups() {
        List<Integer> numbers = new ArrayList<>();
        for (Group g : getGroups()) if (g.globalVoice) numbers.add(g.number);
        return numbers;
    }

    public List<Integer> outsideProximityGroups() {
        List<Integer> numbers = new ArrayList<>();
        for (Group g : getGroups()) if (g.globalVoice && g.proximityOutside) numbers.add(g.number);
        return numbers;
    }

    /** The first free group number, or -1 when all 255 are taken. */
    public int nextGroupNumber() {
        // Returns the lowest free number, so deleted numbers are reused. With groups 1, 2 and 4
        // this returns 3.
        for (int number = 1; number <= MAX_GROUP_NUMBER; number++) {
            if (!groups.containsKey(number)) return number;
        }
        return -1;
    }

    // ── Create ─────────────────────────────────────────────────────

    /**
     * Creates a player group owned (and joined) by the player.
     * Returns its number, -1 when no number is free, -2 at the player's own limit,
     * -3 while the player is held in an admin-managed group.
     */
    public synchronized int createGroup(String ownerName, String ownerNorm, String name, String password,
                                        boolean globalVoice, boolean proximityOutside, int maxGroupsPerPlayer) {
        Group current = groupOf(ownerNorm);
        if (current != null && current.adminManaged) return -3;
        int owned = 0;
        for (Group g : groups.values()) {
            // Only player groups count toward the limit. A limit of 0 or less always returns -2.
            if (!g.adminManaged && g.ownerNorm.equals(ownerNorm)) owned++;
        }
        if (owned >= maxGroupsPerPlayer) return -2;
        int number = nextGroupNumber();
        if (number <= 0) return -1;
        Group g = new Group();
        g.number = number;
        g.name = sanitizeName(name);
        if (g.name.isEmpty()) g.name = "Group " + number;
        g.owner = ownerName;
        g.ownerNorm = ownerNorm;
        g.password = password == null ? "" : password;
        g.globalVoice = globalVoice;
        // Outside proximity is only enabled together with global voice.
        g.proximityOutside = globalVoice && proximityOutside;
        groups.put(number, g);
        // The number was chosen before the old group is left. If leaving deletes that old group,
        // its number is not reused for this one.
        removeFromGroup(ownerNorm);
        addMember(g, ownerNorm, ownerName);
        dirty = true;
        return number;
    }

    /** Creates an admin-managed group with a fixed number; null when the number is invalid or taken. */
    public synchronized Group createGroup(String ownerName, int number) {
        if (number < 1 || number > MAX_GROUP_NUMBER || groups.containsKey(number)) return null;
        Group g = new Group();
        g.number = number;
        g.name = "Group " + number;
        g.owner = ownerName;
        g.ownerNorm = PlayerManager.normalizeKey(ownerName);
        // Admin-managed groups start with no members and survive being empty. They default to
        // global voice.
        g.adminManaged = true;
        g.globalVoice = true;
        groups.put(number, g);
        dirty = true;
        return g;
    }

    // ── Membership ─────────────────────────────────────────────────

    /**
     * Moves the player into the group. Without force, admin-managed groups cannot be joined
     * and a player held in one cannot switch. Passwords are checked by the callers.
     */
    public synchronized boolean joinGroup(String key, String displayName, int number, boolean force) {
        Group g = groups.get(number);
        if (g == null || key.isEmpty()) return false;
        Group current = groupOf(key);
        // && binds tighter than ||. Without force, this refuses any admin-managed target, and any
        // switch away from a different admin-managed group.
        if (!force && (g.adminManaged || current != null && current != g && current.adminManaged)) return false;
        // Rejoining the same group keeps membership and only updates the display name and clears
        // the invite in addMember.
        if (current != g) removeFromGroup(key);
        addMember(g, key, displayName);
        dirty = true;
        return true;
    }

    /** Adds a player, online or not, by the name an admin typed. */
    public boolean addByGamertag(String typedName, int number) {
        String name = typedName == null ? "" : typedName.trim();
        // A blank name gives an empty key, which joinGroup refuses.
        return joinGroup(PlayerManager.normalizeKey(name), name, number, true);
    }

    /** Takes the player out of the group; accepts a raw name or a normalized key. */
    public synchronized boolean leaveGroup(String player) {
        return removeFromGroup(PlayerManager.normalizeKey(player));
    }

    public synchronized boolean removeMember(int number, String key) {
        Integer current = playerGroups.get(key);
        // current is unboxed here, so this compares values and not Integer identity.
        return current != null && current == number && removeFromGroup(key);
    }

    /**
     * The "leave group" action of the menus: leaves the player's group unless it is admin-managed.
     * Returns whether the player is free (false while held in an admin-managed group).
     */
    public synchronized boolean leaveUnlessAdminManaged(String key) {
        Group current = groupOf(key);
        if (current != null && current.adminManaged) return false;
        // Returns true also when the player was in no group.
        removeFromGroup(key);
        return true;
    }

    public boolean canJoinWithoutPassword(String key, Group g) {
        return g.ownerNorm.equals(key) || g.members.contains(key) || g.invites.contains(key);
    }

    /** The owner invites a player into the group the owner is in; "invited" or "already_invited". */
    public synchronized String invite(String ownerNorm, String targetNorm, String targetName) {
        Group g = groupOf(ownerNorm);
        // The owner must currently be in the group they own. The other result is "not_owner" or
        // "already_member".
        if (g == null || g.adminManaged || !g.ownerNorm.equals(ownerNorm)) return "not_owner";
        if (g.members.contains(targetNorm)) return "already_member";
        return g.invites.add(targetNorm) ? "invited" : "already_invited";
    }

    public synchronized void declineInvitation(String key, int number) {
        Group g = groups.get(number);
        if (g != null) g.invites.remove(key);
    }

    // ── Settings and deletion ──────────────────────────────────────

    /** Outside proximity only applies together with global voice. */
    public synchronized void setGroupFlags(int number, boolean globalVoice, boolean proximityOutside, boolean environmentalSfx) {
        Group g = groups.get(number);
        if (g == null) return;
        g.globalVoice = globalVoice;
        g.proximityOutside = globalVoice && proximityOutside;
        g.environmentalSfx = environmentalSfx;
        dirty = true;
    }

    /** Returns the stored name, or null when the group is gone or the name is empty. */
    public synchronized String renameGroup(int number, String newName) {
        Group g = groups.get(number);
        String name = sanitizeName(newName);
        if (g == null || name.isEmpty()) return null;
        g.name = name;
        dirty = true;
        return name;
    }

    public synchronized boolean deleteGroup(int number) {
        Group g = groups.remove(number);
        if (g == null) return false;
        // The two-argument remove only drops a mapping that still points at this group.
        for (String key : g.members) playerGroups.remove(key, number);
        dirty = true;
        return true;
    }

    // ── Internals ──────────────────────────────────────────────────

    private Group groupOf(String key) {
        Integer number = playerGroups.get(key);
        return number == null ? null : groups.get(number);
    }

    /**
     * Does not remove the key from its previous group. Callers must call removeFromGroup first, or
     * the key stays in the old members set while playerGroups points at the new group. An empty
     * display name falls back to the key.
     */
    private void addMember(Group g, String key, String displayName) {
        g.members.add(key);
        g.memberNames.put(key, displayName == null || displayName.isEmpty() ? key : displayName);
        g.invites.remove(key);
        playerGroups.put(key, g.number);
    }

    /** A player group left empty is deleted; admin-managed groups stay. */
    private boolean removeFromGroup(String key) {
        // The mapping is removed first. The call still reports true when the mapped group no
        // longer exists.
        Integer number = playerGroups.remove(key);
        if (number == null) return false;
        Group g = groups.get(number);
        if (g != null) {
            g.members.remove(key);
            g.memberNames.remove(key);
            // Deleting the emptied player group frees its number for nextGroupNumber.
            if (g.members.isEmpty() && !g.adminManaged) groups.remove(number);
        }
        dirty = true;
        return true;
    }

    private static String getString(JsonObject o, String key) {
        // A missing key or a JSON null reads as "".
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** Drops colour codes and control characters; at most 24 characters. */
    static String sanitizeName(String raw) {
        if (raw == null) return "";
        // "§.?" removes the section sign and the code character after it. Example: "  §aMy   Group
        // " becomes "My Group".
        String clean = raw.replaceAll("§.?", "").replaceAll("\\p{Cntrl}", " ").replaceAll("\\s+", " ").trim();
        // Trimmed again after cutting so the 24-character limit does not leave a trailing space.
        return clean.length() > MAX_NAME_LENGTH ? clean.substring(0, MAX_NAME_LENGTH).trim() : clean;
    }
}
