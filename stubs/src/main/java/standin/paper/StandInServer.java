// Stand-in for the Paper server (Paper is not served by any registry here): runs plug-ins the way
// Paper does (plugin.yml, data folder, onEnable/onDisable, a main thread ticking 20 times a second,
// events, commands, permissions, services, plug-in messaging, scoreboards, inventories) and takes
// console lines. Tests use it in-process: new StandInServer(dir), loadPlugin, start, join, dispatch...
package standin.paper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.ScoreboardManager;

public class StandInServer implements Server {
    private static volatile StandInServer current;

    private final File pluginsDir;
    private final StandInLogger logger = new StandInLogger(null, this);
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInMessenger messenger = new StandInMessenger(this);
    private final StandInServicesManager services = new StandInServicesManager();
    private final StandInScoreboard.Manager scoreboards = new StandInScoreboard.Manager();
    private final List<World> worlds = List.of(new StandInWorld("world", World.Environment.NORMAL),
        new StandInWorld("world_nether", World.Environment.NETHER), new StandInWorld("world_the_end", World.Environment.THE_END));
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, PermissionDefault> permissionDefaults = new ConcurrentHashMap<>();
    private final Map<String, StandInPlayer> known = new LinkedHashMap<>();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, Consumer<String[]>> consoleHandlers = new ConcurrentHashMap<>();
    private final ConsoleSender console = new ConsoleSender(this);
    private final List<JavaPlugin> loaded = new ArrayList<>();
    private final List<JavaPlugin> builtins = new ArrayList<>();
    private final List<JavaPlugin> enabledOrder = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final Object tickLock = new Object();
    private volatile Thread mainThread;
    private volatile boolean running;
    private long ticks;
    private int nextPort = 50000;

    public StandInServer(File runDir) {
        this.pluginsDir = new File(runDir, "plugins");
        pluginsDir.mkdirs();
        current = this;
        Bukkit.setServer(this);
    }

    public static StandInServer current() { return current; }

    // ---- plug-ins ----

    // Loads a plug-in from its jar or classes folder (with plugin.yml); enabled by start(), or now if running.
    public JavaPlugin loadPlugin(File jarOrClassesDir) {
        PluginDescriptionFile description;
        try {
            if (jarOrClassesDir.isDirectory()) {
                try (InputStream in = Files.newInputStream(new File(jarOrClassesDir, "plugin.yml").toPath())) {
                    description = new PluginDescriptionFile(in);
                }
            } else {
                try (ZipFile zip = new ZipFile(jarOrClassesDir)) {
                    if (zip.getEntry("plugin.yml") == null) throw new IOException("Jar does not contain plugin.yml");
                    try (InputStream in = zip.getInputStream(zip.getEntry("plugin.yml"))) {
                        description = new PluginDescriptionFile(in);
                    }
                }
            }
            URLClassLoader loader = new URLClassLoader(new URL[]{jarOrClassesDir.toURI().toURL()}, StandInServer.class.getClassLoader());
            Class<?> main = Class.forName(description.getMain(), true, loader);
            if (!JavaPlugin.class.isAssignableFrom(main)) throw new IllegalArgumentException("main class `" + description.getMain() + "' does not extend JavaPlugin");
            JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
            register(plugin, description);
            return plugin;
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not load '" + jarOrClassesDir + "': " + e, e);
        }
    }

    // A stand-in plug-in (voicechat, floodgate, PlaceholderAPI...) enabled before the others.
    public void loadBuiltinPlugin(JavaPlugin plugin, String name, String version) {
        builtins.add(plugin);
        register(plugin, new PluginDescriptionFile(name, version, plugin.getClass().getName()));
    }

    @SuppressWarnings("unchecked")
    private void register(JavaPlugin plugin, PluginDescriptionFile description) {
        if (pluginManager.getPlugin(description.getName()) != null) {
            throw new IllegalArgumentException("Ambiguous plugin name `" + description.getName() + "'");
        }
        String name = description.getName();
        plugin.init(this, description, new File(pluginsDir, name), new StandInLogger(name, this));
        logger.info("[" + name + "] Loading " + description.getFullName());
        description.getCommands().forEach((label, map) -> {
            PluginCommand command = new PluginCommand(label, plugin);
            if (map.get("usage") != null) command.setUsage(map.get("usage").toString());
            if (map.get("permission") != null) command.setPermission(map.get("permission").toString());
            Object aliases = map.get("aliases");
            List<String> aliasList = new ArrayList<>();
            if (aliases instanceof List<?> list) list.forEach(a -> aliasList.add(a.toString()));
            else if (aliases != null) aliasList.add(aliases.toString());
            String prefix = name.toLowerCase(Locale.ROOT) + ":";
            for (String l : concat(label, aliasList)) {
                commands.putIfAbsent(l.toLowerCase(Locale.ROOT), command);
                commands.putIfAbsent(prefix + l.toLowerCase(Locale.ROOT), command);
            }
        });
        // Only each permission's default is read here; children and the rest of the entry are
        // ignored, while Bukkit registers the permission together with its children.
        description.getPermissions().forEach((perm, value) -> {
            Object def = value instanceof Map<?, ?> m ? ((Map<String, Object>) m).get("default") : null;
            PermissionDefault pd = def == null ? PermissionDefault.OP : PermissionDefault.getByName(def.toString());
            permissionDefaults.put(perm, pd == null ? PermissionDefault.OP : pd);
        });
        pluginManager.plugins.add(plugin);
        loaded.add(plugin);
        if (running) runSync(() -> enable(plugin));
    }

    private static List<String> concat(String first, List<String> rest) {
        List<String> all = new ArrayList<>();
        all.add(first);
        all.addAll(rest);
        return all;
    }

    private void enable(JavaPlugin plugin) {
        if (plugin.isEnabled()) return;
        List<String> missing = new ArrayList<>();
        for (String dep : plugin.getDescription().getDepend()) if (!pluginManager.isPluginEnabled(dep)) missing.add(dep);
        if (!missing.isEmpty()) {
            logger.severe("Could not load '" + plugin.getName() + "': Unknown/missing dependency plugins: " + missing);
            return;
        }
        logger.info("[" + plugin.getName() + "] Enabling " + plugin.getDescription().getFullName());
        try {
            plugin.setEnabled(true);
            enabledOrder.add(plugin);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName()
                + " (Is it up to date?)", t);
            disable(plugin);
        }
    }

    private void disable(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            logger.info("[" + plugin.getName() + "] Disabling " + plugin.getDescription().getFullName());
            try {
                plugin.setEnabled(false);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), t);
            }
        }
        scheduler.cancelTasks(plugin);
        services.unregisterAll(plugin);
        messenger.unregisterAll(plugin);
        pluginManager.unregisterAll(plugin);
        enabledOrder.remove(plugin);
    }

    // Stand-ins first, then the others, each after the plug-ins it (soft)depends on.
    private List<JavaPlugin> enableOrder() {
        // Order here comes only from depend and softdepend; loadbefore and the load phase from
        // plugin.yml, which Paper also honours, are ignored.
        List<JavaPlugin> rest = new ArrayList<>(loaded);
        rest.removeAll(builtins);
        List<JavaPlugin> order = new ArrayList<>(builtins);
        while (!rest.isEmpty()) {
            JavaPlugin next = rest.get(0);
            for (JavaPlugin candidate : rest) {
                boolean waits = false;
                for (JavaPlugin other : rest) {
                    List<String> deps = concat("", candidate.getDescription().getDepend());
                    deps.addAll(candidate.getDescription().getSoftDepend());
                    if (other != candidate && deps.stream().anyMatch(d -> d.equalsIgnoreCase(other.getName()))) waits = true;
                }
                if (!waits) {
                    next = candidate;
                    break;
                }
            }
            rest.remove(next);
            order.add(next);
        }
        return order;
    }

    // ---- life cycle and the main thread ----

    public synchronized void start() {
        if (running) return;
        running = true;
        Bukkit.setServer(this);
        current = this;
        mainThread = new Thread(this::loop, "Server thread");
        mainThread.start();
        runSync(() -> enableOrder().forEach(this::enable));
        logger.info("Done! Console: join <name> [bedrock] [xx_yy] [channel...], quit, as <name> <command>, "
            + "move <name> x y z [world], gamemode <name> <mode>, click <name> <slot> [right], "
            + "msg <name> <channel> <hex|json>, register <name> <channel>, op/deop <name>, list, wait <ticks>, stop");
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            long wait = next - System.nanoTime();
            if (wait <= 0) {
                try {
                    scheduler.heartbeat();
                } catch (Throwable t) {
                    logger.log(Level.SEVERE, "Exception in the server tick", t);
                }
                synchronized (tickLock) {
                    ticks++;
                    tickLock.notifyAll();
                }
                next += 50_000_000L;
                if (System.nanoTime() - next > 1_000_000_000L) next = System.nanoTime();
                continue;
            }
            try {
                Runnable action = queue.poll(wait, TimeUnit.NANOSECONDS);
                if (action != null) action.run();
            } catch (InterruptedException e) {
                break;
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Exception on the main thread", t);
            }
        }
        for (Runnable action; (action = queue.poll()) != null; ) action.run();
    }

    public synchronized void stop() {
        if (!running) return;
        logger.info("Stopping server");
        runSync(() -> {
            for (StandInPlayer player : new ArrayList<>(online)) quit(player);
            List<JavaPlugin> order = new ArrayList<>(enabledOrder);
            for (int i = order.size() - 1; i >= 0; i--) disable(order.get(i));
        });
        running = false;
        if (!isPrimaryThread()) {
            try {
                mainThread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        scheduler.shutdown();
        synchronized (tickLock) {
            tickLock.notifyAll();
        }
    }

    public boolean isRunning() { return running; }

    public boolean isPrimaryThread() { return mainThread == null || Thread.currentThread() == mainThread; }

    public long currentTick() {
        synchronized (tickLock) {
            return ticks;
        }
    }

    // Waits until n more ticks have run (not on the main thread).
    public void awaitTicks(long n) {
        if (isPrimaryThread()) throw new IllegalStateException("awaitTicks would block the main thread");
        synchronized (tickLock) {
            long target = ticks + n;
            while (ticks < target && running) {
                try {
                    tickLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    // Runs on the main thread and waits for it (directly when already on it).
    public <T> T callSync(Callable<T> action) {
        if (isPrimaryThread()) {
            try {
                return action.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        if (!running) throw new IllegalStateException("The server is not running");
        FutureTask<T> task = new FutureTask<>(action);
        queue.add(task);
        try {
            return task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException re) throw re;
            if (e.getCause() instanceof Error err) throw err;
            throw new IllegalStateException(e.getCause());
        }
    }

    public void runSync(Runnable action) {
        callSync(() -> {
            action.run();
            return null;
        });
    }

    // Queues an action for the main thread without waiting.
    void post(Runnable action) {
        if (running) queue.add(action);
    }

    void print(String line) {
        synchronized (System.out) {
            System.out.println(line);
            System.out.flush();
        }
    }

    // ---- players ----

    public StandInPlayer join(String name) { return join(name, false); }

    public StandInPlayer join(String name, boolean bedrock) { return join(name, bedrock, null); }

    // locale like "es_es" (null: en_us); channels the client registers before it joins.
    public StandInPlayer join(String name, boolean bedrock, String locale, String... channels) {
        return callSync(() -> {
            StandInPlayer existing = player(name);
            if (existing != null) {
                logger.warning(name + " is already online");
                return existing;
            }
            StandInPlayer player;
            synchronized (known) {
                player = known.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new StandInPlayer(this, name, bedrock, nextPort++));
            }
            if (locale != null) player.setLocale(locale);
            for (String channel : channels) player.registerChannel(channel);
            player.setOnline(true);
            online.add(player);
            logger.info(name + "[" + player.getAddress() + "] logged in" + (player.isBedrock() ? " (Bedrock)" : "")
                + " with UUID " + player.getUniqueId());
            pluginManager.callEvent(new PlayerJoinEvent(player));
            return player;
        });
    }

    public void quit(String name) { quit(requirePlayer(name)); }

    public void quit(StandInPlayer player) {
        runSync(() -> {
            if (!player.isOnline()) return;
            player.closeInventory();
            pluginManager.callEvent(new PlayerQuitEvent(player));
            online.remove(player);
            player.setOnline(false);
            logger.info(player.getName() + " left the game");
        });
    }

    // The online player of that name (any case), or null.
    public StandInPlayer player(String name) {
        for (StandInPlayer player : online) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    private StandInPlayer requirePlayer(String name) {
        StandInPlayer player = player(name);
        if (player == null) throw new IllegalArgumentException("No player named " + name + " is online");
        return player;
    }

    public void setOp(String name, boolean op) {
        if (op) ops.add(name.toLowerCase(Locale.ROOT));
        else ops.remove(name.toLowerCase(Locale.ROOT));
    }

    boolean isOp(String name) { return ops.contains(name.toLowerCase(Locale.ROOT)); }

    PermissionDefault permissionDefault(String permission) { return permissionDefaults.get(permission); }

    /**
     * Besides the full name in any case, short names such as nether or end also match here, while
     * Bukkit's getWorld matches only the world's own name.
     */
    public StandInWorld getWorld(String name) {
        for (World world : worlds) {
            if (world.getName().equalsIgnoreCase(name) || world.getName().equalsIgnoreCase("world_" + name)
                || world.getName().equalsIgnoreCase("world_the_" + name)) return (StandInWorld) world;
        }
        return null;
    }

    // ---- commands and console ----

    public CommandSender getConsoleSender() { return console; }

    // Runs a command line ("vcmc reload" or "/vcmc reload") as the sender, on the main thread.
    public boolean dispatch(CommandSender sender, String commandLine) {
        return callSync(() -> {
            String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
            if (sender instanceof Player player) {
                // With a player sender this acts as if the client typed the line, firing
                // PlayerCommandPreprocessEvent and logging the command; Bukkit's dispatchCommand
                // fires no such event.
                PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, "/" + line);
                pluginManager.callEvent(event);
                if (event.isCancelled()) return true;
                line = event.getMessage().startsWith("/") ? event.getMessage().substring(1) : event.getMessage();
                logger.info(player.getName() + " issued server command: /" + line);
            }
            String[] parts = line.split(" ");
            if (parts.length == 0 || parts[0].isEmpty()) return false;
            String label = parts[0].toLowerCase(Locale.ROOT);
            PluginCommand command = commands.get(label);
            if (command == null) {
                sender.sendMessage("Unknown command. Type \"/help\" for help.");
                return false;
            }
            try {
                command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "Command exception: /" + line, e);
                sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
            }
            return true;
        });
    }

    // Tab completion of a command line as a client asks for it ("vcmc re" -> ["reload"]).
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        return callSync(() -> {
            String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
            int space = line.indexOf(' ');
            List<String> out = new ArrayList<>();
            if (space < 0) {
                for (Map.Entry<String, PluginCommand> e : commands.entrySet()) {
                    if (e.getKey().startsWith(line.toLowerCase(Locale.ROOT)) && e.getValue().testPermissionSilent(sender)) out.add(e.getKey());
                }
                out.sort(null);
                return out;
            }
            String label = line.substring(0, space).toLowerCase(Locale.ROOT);
            PluginCommand command = commands.get(label);
            if (command == null || !command.testPermissionSilent(sender)) return out;
            String[] args = line.substring(space + 1).split(" ", -1);
            List<String> completions = command.tabComplete(sender, label, args);
            if (completions != null) return completions;
            String last = args[args.length - 1].toLowerCase(Locale.ROOT);
            for (StandInPlayer player : online) if (player.getName().toLowerCase(Locale.ROOT).startsWith(last)) out.add(player.getName());
            return out;
        });
    }

    // A console word handled by another stand-in; it gets the whole line split on white space.
    public void addConsoleHandler(String firstWord, Consumer<String[]> handler) {
        consoleHandlers.put(firstWord.toLowerCase(Locale.ROOT), handler);
    }

    // One console line. Stand-in words (addConsoleHandler) run on the calling thread; the rest
    // acts on the main thread.
    public void console(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) return;
        String[] args = trimmed.split("\\s+");
        String word = args[0].toLowerCase(Locale.ROOT);
        try {
            Consumer<String[]> handler = consoleHandlers.get(word);
            if (handler != null) {
                handler.accept(args);
                return;
            }
            switch (word) {
                case "join" -> {
                    need(args, 2, "join <name> [bedrock] [xx_yy] [channel...]");
                    boolean bedrock = false;
                    String locale = null;
                    List<String> channels = new ArrayList<>();
                    for (int i = 2; i < args.length; i++) {
                        if (args[i].equalsIgnoreCase("bedrock")) bedrock = true;
                        else if (args[i].matches("[a-zA-Z]{2}_[a-zA-Z]{2}")) locale = args[i];
                        else channels.add(args[i]);
                    }
                    join(args[1], bedrock, locale, channels.toArray(new String[0]));
                }
                case "quit" -> {
                    need(args, 2, "quit <name>");
                    quit(args[1]);
                }
                case "as" -> {
                    need(args, 3, "as <name> <command...>");
                    dispatch(requirePlayer(args[1]), trimmed.split("\\s+", 3)[2]);
                }
                case "move" -> {
                    need(args, 5, "move <name> x y z [world]");
                    StandInPlayer player = requirePlayer(args[1]);
                    World world = args.length > 5 ? getWorld(args[5]) : player.getWorld();
                    if (world == null) throw new IllegalArgumentException("No world named " + args[5]);
                    Location from = player.getLocation();
                    Location to = new Location(world, Double.parseDouble(args[2]), Double.parseDouble(args[3]),
                        Double.parseDouble(args[4]), from.getYaw(), from.getPitch());
                    runSync(() -> player.teleport(to));
                    logger.info(player.getName() + " is at " + to.getX() + " " + to.getY() + " " + to.getZ() + " in " + world.getName());
                }
                case "gamemode" -> {
                    need(args, 3, "gamemode <name> <survival|creative|adventure|spectator>");
                    StandInPlayer player = requirePlayer(args[1]);
                    GameMode mode = GameMode.valueOf(args[2].toUpperCase(Locale.ROOT));
                    runSync(() -> player.setGameMode(mode));
                    logger.info(player.getName() + "'s game mode is now " + mode);
                }
                case "click" -> {
                    need(args, 3, "click <name> <slot> [right]");
                    requirePlayer(args[1]).click(Integer.parseInt(args[2]), args.length > 3 && args[3].equalsIgnoreCase("right"));
                }
                case "msg" -> {
                    need(args, 4, "msg <name> <channel> <hex|json>");
                    String data = trimmed.split("\\s+", 4)[3];
                    byte[] bytes = data.startsWith("{") || data.startsWith("[") || data.startsWith("\"")
                        ? data.getBytes(java.nio.charset.StandardCharsets.UTF_8)
                        : HexFormat.of().parseHex(data.replaceAll("\\s+", ""));
                    requirePlayer(args[1]).sendToServer(args[2], bytes);
                }
                case "register" -> {
                    need(args, 3, "register <name> <channel...>");
                    StandInPlayer player = requirePlayer(args[1]);
                    for (int i = 2; i < args.length; i++) player.registerChannel(args[i]);
                }
                case "op", "deop" -> {
                    need(args, 2, word + " <name>");
                    setOp(args[1], word.equals("op"));
                    logger.info("Made " + args[1] + (word.equals("op") ? " a server operator" : " no longer a server operator"));
                }
                case "list" -> logger.info("There are " + online.size() + " players online: "
                    + String.join(", ", online.stream().map(p -> p.getName() + (p.isBedrock() ? " (bedrock)" : "")).toList()));
                case "wait" -> awaitTicks(args.length > 1 ? Long.parseLong(args[1]) : 20);
                case "stop" -> stop();
                default -> dispatch(console, trimmed);
            }
        } catch (RuntimeException e) {
            boolean plain = e instanceof IllegalArgumentException || e instanceof IllegalStateException;
            logger.log(Level.WARNING, "Console '" + trimmed + "' failed: " + (plain ? e.getMessage() : e), plain ? null : e);
        }
    }

    private static void need(String[] args, int count, String usage) {
        if (args.length < count) throw new IllegalArgumentException("Usage: " + usage);
    }

    // ---- Server ----

    @Override public Logger getLogger() { return logger; }

    /**
     * Always the same three fixed worlds, while Paper lists the worlds it has actually loaded,
     * which may be more, fewer or otherwise named.
     */
    @Override public List<World> getWorlds() { return worlds; }

    @Override public StandInPluginManager getPluginManager() { return pluginManager; }

    @Override public StandInScheduler getScheduler() { return scheduler; }

    @Override public StandInServicesManager getServicesManager() { return services; }

    @Override public StandInMessenger getMessenger() { return messenger; }

    @Override public ScoreboardManager getScoreboardManager() { return scoreboards; }

    /**
     * A snapshot copy that later joins and quits leave unchanged; Bukkit returns an unmodifiable
     * live view of the online players.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }

    /**
     * Only players who joined since this server object was made, online or not; Bukkit also
     * returns players known from saved player data of earlier runs.
     */
    @Override public OfflinePlayer[] getOfflinePlayers() {
        synchronized (known) {
            return known.values().toArray(new OfflinePlayer[0]);
        }
    }

    @Override public Player getPlayer(java.util.UUID id) {
        for (StandInPlayer player : online) if (player.getUniqueId().equals(id)) return player;
        return null;
    }

    @Override public Player getPlayerExact(String name) { return player(name); }

    /**
     * Only online players are found here; Bukkit also finds any other loaded entity by its UUID.
     */
    @Override public Entity getEntity(java.util.UUID id) { return getPlayer(id); }

    /**
     * Every online player gets the message here, with no check of the bukkit.broadcast.user
     * permission that Bukkit uses to pick recipients; the console sees it only through the log.
     */
    @Override public int broadcastMessage(String message) {
        int count = 0;
        for (StandInPlayer player : online) {
            player.sendMessage(message);
            count++;
        }
        logger.info(Text.plain(message));
        return count;
    }

    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    @Override public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new StandInInventory(owner, size, title);
    }

    // The enabled plug-in of that name, for tests.
    public Plugin plugin(String name) { return pluginManager.getPlugin(name); }
}
