// Stand-in for the Paper server (Paper is not served by any registry here): a player. It keeps what the plug-in shows
// it (chat as plain text, titles, action bar, tab-list name, resource pack, plug-in messages per
// channel, the open inventory) and prints each as "[Alice] chat: ...". Its client side registers
// plug-in channels, sends plug-in messages and answers a resource pack as a vanilla client does.
package standin.paper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.ChannelNotRegisteredException;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;
import org.bukkit.scoreboard.Scoreboard;

public class StandInPlayer implements Player {
    private static final int KEEP_MESSAGES = 1000;
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final boolean bedrock;
    private final InetSocketAddress address;
    private final StandInInventory inventory;
    private final Map<String, List<String>> shown = new ConcurrentHashMap<>();
    private final Map<String, List<byte[]>> messages = new ConcurrentHashMap<>();
    private final Map<String, long[]> messagePrint = new ConcurrentHashMap<>();
    private final Set<String> channels = ConcurrentHashMap.newKeySet();
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private volatile String locale = "en_us";
    private volatile Location location;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean online;
    private volatile boolean playedBefore;
    private volatile Scoreboard scoreboard;
    private volatile InventoryView openView;
    private volatile String lastInventoryText;
    private volatile Component listName;
    private volatile String resourcePackUrl;
    private volatile String resourcePackHash;
    private volatile URL skin;

    StandInPlayer(StandInServer server, String name, boolean bedrock, int port) {
        this.server = server;
        this.name = name;
        this.bedrock = bedrock;
        // A Bedrock UUID here has a zero upper half and a lower half computed from the hash of the
        // lower-cased name, so the same name always gets the same UUID; Floodgate instead derives
        // it from the Bedrock account's id.
        this.uuid = bedrock
            ? new UUID(0, 2535400000000000L + (name.toLowerCase(Locale.ROOT).hashCode() & 0x7fffffffL))
            : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        this.inventory = new StandInInventory(this::getInventory, 36, Component.text("Inventory")) {
            @Override public synchronized java.util.HashMap<Integer, org.bukkit.inventory.ItemStack> addItem(org.bukkit.inventory.ItemStack... items) {
                for (org.bukkit.inventory.ItemStack item : items) show("item", StandInInventory.describe(item));
                return super.addItem(items);
            }
        };
    }

    // ---- the stand-in's own side: what tests and other stand-ins use ----

    public boolean isBedrock() { return bedrock; }

    // Records what this player receives under a kind ("chat", "title", "form"...) and prints it.
    public void show(String kind, String text) {
        List<String> list = shown.computeIfAbsent(kind, k -> java.util.Collections.synchronizedList(new ArrayList<>()));
        boolean onlyChanges = kind.equals("actionbar") || kind.equals("tabname");
        synchronized (list) {
            if (onlyChanges && !list.isEmpty() && list.get(list.size() - 1).equals(text)) return;
            list.add(text);
            if (list.size() > KEEP_MESSAGES) list.remove(0);
        }
        // Resource-pack glyphs (private use area) print as <U+E700> so the console shows icons.
        server.print("[" + name + "] " + kind + ": " + text.codePoints()
            .mapToObj(c -> c >= 0xE000 && c <= 0xF8FF ? "<U+" + Integer.toHexString(c).toUpperCase() + ">" : Character.toString(c))
            .collect(java.util.stream.Collectors.joining()));
    }

    public List<String> shown(String kind) {
        List<String> list = shown.get(kind);
        if (list == null) return List.of();
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    private String last(String kind) {
        List<String> list = shown(kind);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    public List<String> chat() { return shown("chat"); }

    public String actionBar() { return last("actionbar"); }

    public String title() { return last("title"); }

    public String subtitle() { return last("subtitle"); }

    public String playerListNameText() { return listName == null ? name : Text.plain(listName); }

    public String resourcePackUrl() { return resourcePackUrl; }

    public String resourcePackHash() { return resourcePackHash; }

    public List<byte[]> pluginMessages(String channel) {
        List<byte[]> list = messages.get(channel);
        if (list == null) return List.of();
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    // The top inventory of the open menu, or null.
    public Inventory openInventory() {
        InventoryView view = openView;
        return view == null ? null : view.getTopInventory();
    }

    public Set<String> registeredChannels() { return Set.copyOf(channels); }

    public void setLocale(String locale) { this.locale = locale.toLowerCase(Locale.ROOT); }

    public void setGameMode(GameMode mode) { this.gameMode = mode; }

    public void teleport(Location to) { this.location = to.clone(); }

    public void setPermission(String permission, boolean value) { permissions.put(permission, value); }

    public void setSkin(URL skin) { this.skin = skin; }

    void setOnline(boolean online) {
        if (online && this.online) return;
        if (online) {
            scoreboard = server.getScoreboardManager().getMainScoreboard();
            if (location == null) location = server.getWorlds().get(0).getSpawnLocation();
        } else {
            playedBefore = true;
            channels.clear();
            openView = null;
        }
        this.online = online;
    }

    // Client side: the client announces a channel (minecraft:register).
    public void registerChannel(String channel) { channels.add(StandInMessenger.validate(channel)); }

    // Client side: a plug-in message from this player to the server, on the main thread.
    public void sendToServer(String channel, byte[] data) {
        registerChannel(channel);
        server.runSync(() -> server.getMessenger().dispatchIncomingMessage(this, channel, data));
    }

    // Client side: a click in the open menu; returns whether the plug-in cancelled it.
    public boolean click(int rawSlot, boolean right) {
        return server.callSync(() -> {
            InventoryView view = openView;
            if (view == null) throw new IllegalStateException(name + " has no inventory open");
            InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, right);
            server.getPluginManager().callEvent(event);
            server.print("[" + name + "] clicked slot " + rawSlot + (right ? " (right)" : "")
                + (event.isCancelled() ? " (cancelled)" : ""));
            if (openView == view) printInventory(false);
            return event.isCancelled();
        });
    }

    private void printInventory(boolean always) {
        InventoryView view = openView;
        if (view == null) return;
        StandInInventory top = (StandInInventory) view.getTopInventory();
        String text = "inventory: " + Text.plain(top.title()) + " (" + top.getSize() + " slots)";
        for (String line : top.describe()) text += "\n[" + name + "]   " + line;
        if (!always && text.equals(lastInventoryText)) return;
        lastInventoryText = text;
        shown.computeIfAbsent("inventory", k -> java.util.Collections.synchronizedList(new ArrayList<>()))
            .add(Text.plain(top.title()));
        server.print("[" + name + "] " + text);
    }

    // ---- Player ----

    @Override public String getName() { return name; }

    @Override public UUID getUniqueId() { return uuid; }

    @Override public boolean isOnline() { return online; }

    /**
     * This is true only once this player object has gone offline during this run, and no saved
     * player data is read; Bukkit reports whether the player has joined the server before.
     */
    @Override public boolean hasPlayedBefore() { return playedBefore; }

    /**
     * Only the online flag counts here, while Bukkit's isValid is also false for a dead player.
     */
    @Override public boolean isValid() { return online; }

    @Override public Location getLocation() { return location.clone(); }

    /**
     * The eye is always 1.62 blocks above the feet in this stub, whereas the server's eye height
     * changes with pose, for example when sneaking or swimming.
     */
    @Override public Location getEyeLocation() { return location.clone().add(0, 1.62, 0); }

    @Override public World getWorld() { return location.getWorld(); }

    /**
     * Only a WATER block at the feet counts here, so a waterlogged block does not; the server's
     * own check follows the fluid the player is in.
     */
    @Override public boolean isInWater() {
        Location feet = location;
        return feet.getBlock().getType() == Material.WATER;
    }

    @Override public GameMode getGameMode() { return gameMode; }

    @Override public String getLocale() { return locale; }

    @Override public Locale locale() {
        String[] parts = locale.split("_");
        return parts.length == 2 ? new Locale(parts[0], parts[1].toUpperCase(Locale.ROOT)) : new Locale(locale);
    }

    @Override public boolean isOp() { return server.isOp(name); }

    @Override public boolean hasPermission(String permission) {
        Boolean explicit = permissions.get(permission);
        if (explicit != null) return explicit;
        PermissionDefault def = server.permissionDefault(permission);
        return def == null ? isOp() : def.getValue(isOp());
    }

    @Override public InetSocketAddress getAddress() { return online ? address : null; }

    @Override public void sendMessage(String message) {
        if (message == null) return;
        for (String line : message.split("\n")) show("chat", Text.plain(line));
    }

    @Override public void sendMessage(Component message) {
        for (String line : Text.plain(message).split("\n")) show("chat", line);
    }

    @Override public void sendActionBar(String message) { show("actionbar", Text.plain(message)); }

    @Override public void sendActionBar(Component message) { show("actionbar", Text.plain(message)); }

    /**
     * The fade-in, stay and fade-out times are ignored, and only the two texts are recorded and
     * printed; Bukkit passes the timings on to the client.
     */
    @Override public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        showTitle(Text.plain(title), Text.plain(subtitle));
    }

    @Override public void showTitle(Title title) {
        showTitle(Text.plain(title.title()), Text.plain(title.subtitle()));
    }

    private void showTitle(String title, String subtitle) {
        shown.computeIfAbsent("title", k -> java.util.Collections.synchronizedList(new ArrayList<>())).add(title);
        shown.computeIfAbsent("subtitle", k -> java.util.Collections.synchronizedList(new ArrayList<>())).add(subtitle);
        server.print("[" + name + "] title: " + title + (subtitle.isEmpty() ? "" : " / " + subtitle));
    }

    @Override public void playerListName(Component name) {
        listName = name;
        show("tabname", playerListNameText());
    }

    @Override public Scoreboard getScoreboard() { return scoreboard; }

    public void setScoreboard(Scoreboard scoreboard) {
        if (scoreboard == null) throw new IllegalArgumentException("Scoreboard cannot be null");
        this.scoreboard = scoreboard;
    }

    @Override public PlayerInventory getInventory() { return inventory; }

    /**
     * Unlike Bukkit, no InventoryOpenEvent is fired, so a plug-in cannot cancel the opening, and
     * the previous view is replaced without an InventoryCloseEvent.
     */
    @Override public InventoryView openInventory(Inventory inventory) {
        InventoryView view = new StandInInventory.View(inventory, this.inventory, this);
        openView = view;
        printInventory(true);
        return view;
    }

    /**
     * No InventoryCloseEvent is fired here, unlike Bukkit, where closing a menu calls the close
     * handlers.
     */
    @Override public void closeInventory() {
        if (openView == null) return;
        openView = null;
        lastInventoryText = null;
        server.print("[" + name + "] inventory closed");
    }

    @Override public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // The message length is not checked here, whereas Bukkit rejects a message over its size
        // limit with MessageTooLargeException.
        StandInMessenger.validate(channel);
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) throw new ChannelNotRegisteredException(channel);
        if (!online || !channels.contains(channel)) return;
        List<byte[]> list = messages.computeIfAbsent(channel, k -> java.util.Collections.synchronizedList(new ArrayList<>()));
        synchronized (list) {
            list.add(message.clone());
            if (list.size() > KEEP_MESSAGES) list.remove(0);
        }
        long now = System.currentTimeMillis();
        long[] state = messagePrint.computeIfAbsent(channel, k -> new long[2]);
        synchronized (state) {
            if (now - state[0] < 1000) {
                state[1]++;
                return;
            }
            String skipped = state[1] > 0 ? " (+" + state[1] + " not printed)" : "";
            state[0] = now;
            state[1] = 0;
            server.print("[" + name + "] message " + channel + ": " + preview(message) + skipped);
        }
    }

    static String preview(byte[] data) {
        String text = new String(data, StandardCharsets.UTF_8);
        boolean printable = !text.contains("\uFFFD") && text.chars().allMatch(c -> c >= 0x20 || c == '\n' || c == '\t');
        if (printable && !text.isEmpty()) return text.length() > 300 ? text.substring(0, 300) + "..." : text;
        String hex = HexFormat.of().formatHex(data, 0, Math.min(data.length, 48));
        return hex + (data.length > 48 ? "..." : "") + " (" + data.length + " bytes)";
    }

    @Override public PlayerProfile getPlayerProfile() {
        PlayerTextures textures = () -> skin;
        return new PlayerProfile() {
            @Override public UUID getUniqueId() { return uuid; }

            @Override public String getName() { return name; }

            @Override public PlayerTextures getTextures() { return textures; }
        };
    }

    // The client accepts the pack, downloads it (only from this machine) and checks its SHA-1.
    @Override public void setResourcePack(String url, String hash) {
        resourcePackUrl = url;
        resourcePackHash = hash;
        show("resourcepack", url + (hash == null || hash.isEmpty() ? "" : " sha1=" + hash));
        fireResourcePack(PlayerResourcePackStatusEvent.Status.ACCEPTED);
        Thread download = new Thread(() -> {
            PlayerResourcePackStatusEvent.Status result;
            try {
                // A URL that URI.create rejects, or one with no host, ends as INVALID_URL. A host
                // that is not this machine throws an IOException, so the client reports ACCEPTED
                // and then FAILED_DOWNLOAD without connecting, while a real client fetches the
                // pack from any host.
                URI uri = URI.create(url);
                if (!isThisMachine(uri.getHost())) {
                    throw new java.io.IOException("the stand-in client only downloads from this machine");
                }
                HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                try (InputStream in = connection.getInputStream()) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) sha1.update(buf, 0, n);
                }
                String got = HexFormat.of().formatHex(sha1.digest());
                fireResourcePack(PlayerResourcePackStatusEvent.Status.DOWNLOADED);
                boolean ok = hash == null || hash.isEmpty() || hash.equalsIgnoreCase(got);
                if (!ok) server.print("[" + name + "] resource pack hash mismatch: got " + got);
                result = ok ? PlayerResourcePackStatusEvent.Status.SUCCESSFULLY_LOADED
                    : PlayerResourcePackStatusEvent.Status.FAILED_DOWNLOAD;
            } catch (IllegalArgumentException e) {
                result = PlayerResourcePackStatusEvent.Status.INVALID_URL;
            } catch (Exception e) {
                server.print("[" + name + "] resource pack download failed: " + e);
                result = PlayerResourcePackStatusEvent.Status.FAILED_DOWNLOAD;
            }
            fireResourcePack(result);
        }, "resource pack download " + name);
        download.setDaemon(true);
        download.start();
    }

    // Decided without a name lookup: localhost, this host's name, or an address of this machine.
    private static boolean isThisMachine(String host) throws java.io.IOException {
        if (host == null) throw new IllegalArgumentException("no host");
        if (host.equalsIgnoreCase("localhost") || host.equalsIgnoreCase(InetAddress.getLocalHost().getHostName())) return true;
        String literal = host.startsWith("[") ? host.substring(1, host.length() - 1) : host;
        if (!literal.matches("[0-9.]+") && !literal.contains(":")) return false;
        InetAddress address = InetAddress.getByName(literal);
        return address.isLoopbackAddress() || address.isAnyLocalAddress()
            || java.net.NetworkInterface.getByInetAddress(address) != null;
    }

    private void fireResourcePack(PlayerResourcePackStatusEvent.Status status) {
        server.post(() -> {
            if (!online) return;
            server.print("[" + name + "] resource pack: " + status);
            server.getPluginManager().callEvent(new PlayerResourcePackStatusEvent(this, status));
        });
    }

    @Override public String toString() { return "StandInPlayer{name=" + name + "}"; }
}
