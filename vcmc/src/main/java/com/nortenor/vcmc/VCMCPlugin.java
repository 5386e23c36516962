/*
 * Wires the voice chat system into the server. onEnable reads config.yml into the public setting
 * fields and builds the managers, listeners and command handlers. It then restores or creates a
 * persistent room id and token and hands the rest of startup to an async DeferredStartup task. The
 * room id and token are shared state used by the coordinate task and the relay settings upload,
 * and regenerateRoom or setRoom replace them while resetting voice states, clearing megaphones and
 * restarting the coordinate task. Per-player voice settings, route snapshots and megaphone holders
 * live in thread-safe containers, with player entries keyed by PlayerManager.normalizeKey.
 */
package com.nortenor.vcmc;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class VCMCPlugin extends JavaPlugin {
    /**
     * Assigned at the start of onEnable; getInstance returns null until then.
     */
    private static VCMCPlugin instance;
    private PlayerManager playerManager;
    private CoordTask coordTask;
    ResourcePackServer rpManager;
    private DirectVoiceServer directVoiceServer;
    private UiMenuListener nativeUiBridge;
    private NativeSkinCache nativeSkinCache;
    private UpdateChecker updateChecker;
    private AudioNode audioNode;
    private VoicePolicyStore voicePolicyManager;
    /**
     * Volatile and never null: it starts as VoiceInterop.NONE, is replaced by loadVoiceInterop
     * during onEnable and is put back to NONE in onDisable, so callers can use it without a null
     * check.
     */
    private volatile VoiceInterop voiceInterop = VoiceInterop.NONE;
    private WebVoiceBridge webVoiceRelayClient;
    /**
     * Room id and token start empty and are filled in onEnable from config.yml or freshly
     * generated; pushPlayerSettings does nothing while the id is empty.
     */
    private String currentRoomId = "";
    private String currentRoomToken = "";
    /**
     * Valores globales del servidor, persistidos en config.yml.
     */
    public boolean settingGroups = false;
    public boolean settingStarterBooks = true;
    public boolean settingHearSpectators = true;
    public boolean settingShowIcons = true;
    public boolean settingNametagMicOnlyWhileSpeaking = true;
    public boolean settingShowTabIcons = true;
    public boolean settingNativeNameIcons = true;
    public boolean settingShowTitles = true;
    public boolean settingSpatialAudio = true;
    public boolean settingForceGlobalAudioSettings = false;
    /**
     * Defaults only; loadSettings clamps the radius to 1..50 and the spatial intensity to 0..1
     * when reading config.yml.
     */
    public double settingGlobalAudioRadius = 15.0;
    public double settingGlobalSpatialIntensity = 0.7;
    public boolean settingGlobalMonoAudio = false;
    public String settingSpeechToTextMode = "off"; // off, on, chat, actionbar, title
    /**
     * Derived from settingSpeechToTextMode by setSpeechToTextMode, true for every mode except off,
     * and it gates publishSpeechToText.
     */
    public boolean settingSpeechToText = false;
    public boolean settingSpeechToTextDirectChat = false;
    public boolean settingAllowRecording = true;
    public boolean settingAllowDirectoryHandoff = true;
    /**
     * Tick period of the coordinate task; loadSettings clamps it to 4..40 and startCoordTask
     * clamps it again before scheduling.
     */
    public int settingCoordInterval = 10;
    public int settingMaxGroupsPerPlayer = 1;
    public boolean settingEnvironmentalSfx = false;
    public boolean settingEnvironmentWater = true;
    public boolean settingEnvironmentLava = true;
    public boolean settingEnvironmentDimensions = true;
    public boolean settingEnvironmentCaves = true;
    public String settingMegaphoneMode = "sfu"; // auto | p2p | sfu
    public static final boolean REQUIRE_AUTH = true;
    private boolean geyserAvailable = false;
    private GroupManager groupManager;
    private SfxManager sfxManager;
    private JavaMenu javaMenu;
    /**
     * Normalized names of players who currently hold a megaphone; a concurrent set so it can be
     * read from async threads.
     */
    private final Set<String> megaphones = ConcurrentHashMap.newKeySet();
    // Configuraciones de voz de cada jugador, clave = normalizeKey(nombre)
    private final java.util.Map<String, JsonObject> playerConfigs = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Snapshots of the last routing data, replaced whole on update and deep-copied on read so no
     * caller shares the stored tree.
     */
    private volatile JsonObject lastVoiceRoutes = new JsonObject();
    private volatile JsonObject lastMegaphoneRoute = new JsonObject();

    /**
     * Plain accessors over playerConfigs; keys must already be normalized, since these methods do
     * not call normalizeKey.
     */
    public JsonObject getPlayerConfig(String key) { return playerConfigs.get(key); }
    public boolean hasPlayerConfig(String key) { return playerConfigs.containsKey(key); }
    public void setPlayerConfig(String key, JsonObject config) {
        // A null config is skipped because ConcurrentHashMap rejects null values; the existing
        // entry then stays as it was.
        if (config != null) playerConfigs.put(key, config);
    }
    public void removePlayerConfig(String key) { playerConfigs.remove(key); }

    public void updateRouteDiagnostics(JsonObject voiceRoutes, JsonObject megaphoneRoute) {
        // Each argument is copied independently, so passing null for one keeps the previous
        // snapshot of that route.
        if (voiceRoutes != null) lastVoiceRoutes = voiceRoutes.deepCopy();
        if (megaphoneRoute != null) lastMegaphoneRoute = megaphoneRoute.deepCopy();
    }

    public JsonObject getLastVoiceRoutes() {
        return lastVoiceRoutes.deepCopy();
    }

    public JsonObject getLastMegaphoneRoute() {
        return lastMegaphoneRoute.deepCopy();
    }
    /**
     * Shared SecureRandom used by genRoomId and genRoomToken.
     */
    private static final java.security.SecureRandom random = new java.security.SecureRandom();
    /**
     * Holds pending verification codes; the methods below expire, drain and resolve its entries.
     */
    private final VerificationRegistry verifications = new VerificationRegistry();
    private String relayUrl;

    // Anuncio del Audio Node comunitario; null si está desactivado.
    public AudioNode getAudioNodeAdvertisement() { return audioNode; }

    /**
     * Publica un texto de voz a texto según el modo configurado.
     */
    public void publishSpeechToText(Player speaker, String rawText, String requestId) {
        // Returns silently when speech-to-text is off or the speaker has left; text is cleaned
        // before the event so listeners only ever see sanitized text.
        if (!settingSpeechToText || speaker == null || !speaker.isOnline()) return;
        String cleaned = sanitizeText(rawText);
        if (cleaned.isEmpty()) return;
        // A caller-supplied id is reused only if it is exactly 16 lowercase hex characters;
        // otherwise the first 16 hex digits of a random UUID are used, so both "ABC" and a
        // 32-digit id get a new one.
        String eventId = requestId != null && requestId.matches("[a-f0-9]{16}")
            ? requestId : java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        VcmcSpeechToTextEvent event =
            new VcmcSpeechToTextEvent(
                eventId, speaker, cleaned, speaker.getLocale());
        // Listeners may cancel the event or replace its text; a replacement is sanitized again,
        // and an empty result suppresses all output.
        getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        String finalText = sanitizeText(event.getText());
        if (finalText.isEmpty()) return;
        String mode = normalizeSpeechToTextMode(settingSpeechToTextMode);
        // In on mode the event is still raised but nothing is shown; chat mode broadcasts once,
        // while actionbar and title send to each online player in the loop below.
        if ("on".equals(mode)) return;
        if ("chat".equals(mode)) {
            getServer().broadcastMessage("§8[§fSTT§8] §7<" + speaker.getName() + "> §f" + finalText);
            return;
        }
        for (Player viewer : getServer().getOnlinePlayers()) {
            if ("actionbar".equals(mode)) {
                viewer.sendActionBar("§7" + speaker.getName() + ": §f" + finalText);
            } else if ("title".equals(mode)) {
                // Title timings are in ticks: no fade-in, 60 ticks shown, 10 ticks fade-out.
                viewer.sendTitle("§f" + speaker.getName(), "§7" + finalText, 0, 60, 10);
            }
        }
    }

    /**
     * Control characters and the section sign become spaces so the text carries no formatting
     * codes, then whitespace runs collapse to a single space and the ends are trimmed.
     */
    private static String sanitizeText(String value) {
        String clean = value == null ? "" : value.replaceAll("[\\p{Cc}§]", " ")
            .replaceAll("\\s+", " ").trim();
        // Text of at most 512 UTF-8 bytes is returned as is; longer text is cut at the last whole
        // code point that still fits.
        if (clean.getBytes(java.nio.charset.StandardCharsets.UTF_8).length <= 512) return clean;
        StringBuilder out = new StringBuilder();
        int bytes = 0;
        // Walks by code point so a surrogate pair is never split; for example 300 two-byte
        // characters (600 bytes) keep the first 256 characters, exactly 512 bytes, and stop at the
        // 257th.
        for (int i = 0; i < clean.length();) {
            int cp = clean.codePointAt(i);
            String s = new String(Character.toChars(cp));
            int size = s.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
            if (bytes + size > 512) break;
            out.append(s);
            bytes += size;
            i += Character.charCount(cp);
        }
        return out.toString().trim();
    }

    public static String normalizeSpeechToTextMode(String value) {
        // Trims and lowercases, then accepts only the five known modes; " Chat " becomes chat,
        // while null, blank or any unknown word falls back to off.
        String mode = value == null ? "" : value.trim().toLowerCase();
        return ("on".equals(mode) || "chat".equals(mode) || "actionbar".equals(mode)
            || "title".equals(mode) || "off".equals(mode)) ? mode : "off";
    }

    public void setSpeechToTextMode(String value) {
        settingSpeechToTextMode = normalizeSpeechToTextMode(value);
        // Keeps the legacy boolean in step with the mode and always turns direct chat off.
        settingSpeechToText = !"off".equals(settingSpeechToTextMode);
        settingSpeechToTextDirectChat = false;
    }

    @Override
    public void onEnable() {
        // Set first so components built below can already reach the plugin through getInstance.
        instance = this;
        // Copies the bundled config.yml only when none exists, so the reads that follow see its
        // defaults.
        saveDefaultConfig();
        // resolveRelayUrl throws IllegalStateException for a non-http(s) value, which aborts
        // onEnable before any manager is created.
        relayUrl = resolveRelayUrl();
        getLogger().info("[VCMC] Relay v3: " + relayUrl);
        // Settings load before every manager below so each one sees the configured values.
        loadSettings();
        try {
            // A bad Audio Node setup signalled by IllegalArgumentException only disables the node;
            // other exceptions still propagate.
            audioNode = AudioNode.load(this);
            if (audioNode != null)
                getLogger().info("[VCMC] Community Audio Node: " + audioNode.getDisplayName()
                    + " (" + audioNode.getDisplayDetail() + ")");
        } catch (IllegalArgumentException error) {
            audioNode = null;
            getLogger().warning("[VCMC] Audio Node disabled: " + error.getMessage());
        }
        Translations.loadAll(this);
        groupManager = new GroupManager(this);
        groupManager.load();
        groupManager.start();
        sfxManager = new SfxManager(this);
        sfxManager.load();
        voicePolicyManager = new VoicePolicyStore(this);
        voicePolicyManager.load();
        // Bedrock support is assumed whenever a plugin named floodgate is installed, whether or
        // not it is enabled.
        geyserAvailable = getServer().getPluginManager().getPlugin("floodgate") != null;
        ClientBridge.init(this);

        // PlayerManager has to exist before the placeholder expansion and the command handlers
        // that receive it.
        playerManager = new PlayerManager(this);
        getServer().getPluginManager().registerEvents(playerManager, this);
        nativeSkinCache = new NativeSkinCache(this);
        nativeSkinCache.start();
        directVoiceServer = new DirectVoiceServer(this);
        directVoiceServer.loadConfig();
        nativeUiBridge = new UiMenuListener(this);
        nativeUiBridge.registerChannels();
        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            // Throwable is caught so a missing class or linkage error from PlaceholderAPI only
            // logs a warning instead of failing startup.
            try {
                VcmcPlaceholderExpansion expansion =
                    new VcmcPlaceholderExpansion(this, playerManager);
                if (expansion.register()) {
                    getLogger().info("[VCMC] PlaceholderAPI integration enabled (%vcmc_mic_icon%).");
                } else {
                    getLogger().warning("[VCMC] PlaceholderAPI rejected the VCMC expansion registration.");
                }
            } catch (Throwable error) {
                getLogger().warning("[VCMC] Could not enable PlaceholderAPI integration: " + error.getMessage());
            }
        }
        javaMenu = new JavaMenu(this); // antes del CommandFilter
        getServer().getPluginManager().registerEvents(javaMenu, this);
        getServer().getPluginManager().registerEvents(new BedrockCommandFilter(this), this);
        BookCommand bookCmd = new BookCommand(this);
        getServer().getPluginManager().registerEvents(bookCmd, this);
        // A handler is bound only when plugin.yml declares the command, since getCommand returns
        // null for unknown names.
        if (getCommand("book") != null) {
            getCommand("book").setExecutor(bookCmd);
            getCommand("book").setTabCompleter(bookCmd);
        }

        updateChecker = new UpdateChecker(this);
        updateChecker.start();

        VerifyCommand verifyCommand = new VerifyCommand(this);
        if (getCommand("verify") != null) {
            getCommand("verify").setExecutor(verifyCommand);
            getCommand("verify").setTabCompleter(verifyCommand);
        }

        MuteCommand muteCommand = new MuteCommand(this, playerManager);
        getCommand("mute").setExecutor(muteCommand);
        getCommand("mute").setTabCompleter(muteCommand);

        SelfMuteCommand selfMuteCommand = new SelfMuteCommand(playerManager);
        if (getCommand("m") != null) {
            getCommand("m").setExecutor(selfMuteCommand);
            getCommand("m").setTabCompleter(selfMuteCommand);
        }

        DeafenCommand deafenCommand = new DeafenCommand(playerManager);
        if (getCommand("deafen") != null) {
            getCommand("deafen").setExecutor(deafenCommand);
            getCommand("deafen").setTabCompleter(deafenCommand);
        }

        SelfDeafenCommand selfDeafenCommand = new SelfDeafenCommand(playerManager);
        if (getCommand("d") != null) {
            getCommand("d").setExecutor(selfDeafenCommand);
            getCommand("d").setTabCompleter(selfDeafenCommand);
        }

        MenuCommands menuCommands = new MenuCommands(this);
        // One handler instance is shared by each listed name that exists.
        for (String cmd : new String[] { "menu", "admin" }) {
            if (getCommand(cmd) != null) {
                getCommand(cmd).setExecutor(menuCommands);
                getCommand(cmd).setTabCompleter(menuCommands);
            }
        }

        GroupsCommand groupsCmd = new GroupsCommand(this);
        if (getCommand("groups") != null) {
            getCommand("groups").setExecutor(groupsCmd);
            getCommand("groups").setTabCompleter(groupsCmd);
        }

        AdvancedCommands advCmd = new AdvancedCommands(this);
        for (String cmd : new String[] { "groups-settings", "groups-admin",
                                         "megaphone", "sfx", "sfx-player", "stt" }) {
            if (getCommand(cmd) != null) {
                getCommand(cmd).setExecutor(advCmd);
                getCommand(cmd).setTabCompleter(advCmd);
            }
        }

        VoicePolicyCommands voicePolicyCmd = new VoicePolicyCommands(this, voicePolicyManager);
        for (String cmd : new String[] { "force-volume", "force-distance" }) {
            if (getCommand(cmd) != null) {
                getCommand(cmd).setExecutor(voicePolicyCmd);
                getCommand(cmd).setTabCompleter(voicePolicyCmd);
            }
        }

        // ── Comandos adicionales ──────────────────────────────────────────────
        com.nortenor.vcmc.ExtraCommandsSetup.register(this);

        // Runs every 20 ticks after a 20-tick delay, expiring verification codes, which messages
        // the affected players, and refreshing SFX environments.
        getServer().getScheduler().runTaskTimer(this, new Runnable() {
            @Override
            public void run() {
                expireVerifications();
                if (sfxManager != null) sfxManager.refreshEnvironments();
            }
        }, 20L, 20L);

        // Room code — persisted in config.yml so it stays the same across /reload and restarts.
        String savedRoom  = getConfig().getString("vcmc-room-id", "");
        // A stored id that is not exactly 7 characters, or an empty token, replaces both values,
        // so id and token are always created and saved as a pair.
        String savedToken = getConfig().getString("vcmc-room-token", "");
        if (savedRoom == null || savedRoom.length() != 7
                || savedToken == null || savedToken.isEmpty()) {
            savedRoom = genRoomId();
            savedToken = genRoomToken();
            getConfig().set("vcmc-room-id", savedRoom);
            getConfig().set("vcmc-room-token", savedToken);
            saveConfig();
            getLogger().info("[VCMC] Generated and saved a new VCMC room in config.yml");
        }
        currentRoomId = savedRoom;
        currentRoomToken = savedToken;
        // Interop loads before the web voice bridge is built, because startCoordTask only starts
        // the bridge when interop is available.
        voiceInterop = loadVoiceInterop();
        webVoiceRelayClient = new WebVoiceBridge(this);
        // The rest of startup runs on an async scheduler thread with the room id chosen above.
        getServer().getScheduler().runTaskAsynchronously(this, new DeferredStartup(this, savedRoom));
    }

    @Override
    public void onDisable() {
        // Pending codes are dropped here without sending a timeout message.
        verifications.clear();
        if (groupManager != null) {
            // Wrapped so a failing group manager cannot stop the shutdown steps that follow.
            try {
                groupManager.clearSessions();
                groupManager.stop();
            } catch (Throwable error) {
                getLogger().warning("[VCMC] Could not clear group sessions: " + error.getMessage());
            }
        }
        if (webVoiceRelayClient != null) webVoiceRelayClient.stop();
        stopCoordTask();
        // Closed and then reset to NONE, so anything calling getVoiceInterop afterwards gets the
        // no-op instance rather than a closed one.
        voiceInterop.close();
        voiceInterop = VoiceInterop.NONE;
        if (nativeUiBridge != null) nativeUiBridge.unregisterChannels();
        if (directVoiceServer != null) directVoiceServer.stop();
        if (nativeSkinCache != null) nativeSkinCache.stop();
        if (sfxManager != null) sfxManager.save();
        if (voicePolicyManager != null) voicePolicyManager.save();
        if (rpManager != null) rpManager.stop();
    }

    private VoiceInterop loadVoiceInterop() {
        // Interop is skipped when simple-voice-chat.enabled is false (default true) or the
        // voicechat plugin is not enabled.
        if (!getConfig().getBoolean("simple-voice-chat.enabled", true)
                || !getServer().getPluginManager().isPluginEnabled("voicechat")) {
            getLogger().info("[VCMC] Simple Voice Chat not detected; VCMC app transport remains active.");
            return VoiceInterop.NONE;
        }
        try {
            // The bridge class is loaded by name, so its references to the Simple Voice Chat API
            // are only resolved when that plugin is present; register is a static method that
            // receives this plugin.
            Class<?> bridge = Class.forName("com.nortenor.vcmc.svc.SimpleVoiceChatBridge", true,
                getClass().getClassLoader());
            Object value = bridge.getMethod("register", VCMCPlugin.class).invoke(null, this);
            // A return value that is not a VoiceInterop, including null, falls back to NONE, and
            // any Throwable, such as a linkage error, is logged and also yields NONE.
            return value instanceof VoiceInterop result ? result : VoiceInterop.NONE;
        } catch (Throwable error) {
            getLogger().warning("[VCMC] Simple Voice Chat integration could not start: "
                + error.getClass().getSimpleName() + ": " + error.getMessage());
            return VoiceInterop.NONE;
        }
    }

    // ── Verificación ──────────────────────────────────────────────────────────
    public void addVerification(String playerName, String code) {
        // Old codes are expired first, so players whose code timed out get their message before
        // the new code is stored.
        expireVerifications();
        verifications.add(playerName, code);
    }

    public boolean isVoiceConnected(Player player) {
        // False for a null player or while PlayerManager has not been created yet.
        return playerManager != null && player != null && playerManager.isConnected(player);
    }
    public void resolveVerification(PendingVerification pending, String status) {
        // The registry decides whether this entry is still current: STALE is dropped silently,
        // EXPIRED tells the player the code timed out, and only other states go on to the status
        // mapping.
        VerificationRegistry.VerificationState state = verifications.resolve(pending.entry);
        if (state == VerificationRegistry.VerificationState.STALE) return;
        if (state == VerificationRegistry.VerificationState.EXPIRED) {
            sendVerificationMessage(pending.playerName, "verify_timeout");
            return;
        }
        String translationKey;
        // Relay status strings map to translation keys; any unknown status is logged and shown to
        // the player as a generic failure.
        if ("verified".equals(status))                translationKey = "verify_success";
        else if ("gamertag_mismatch".equals(status))  translationKey = "verify_gamertag_mismatch";
        else if ("room_mismatch".equals(status))      translationKey = "verify_room_mismatch";
        else if ("code_not_found".equals(status))     translationKey = "verify_code_not_found";
        else { getLogger().warning("[VCMC] Resultado de verificación desconocido para " + pending.playerName + ": " + status);
               translationKey = "verify_failed"; }
        sendVerificationMessage(pending.playerName, translationKey);
    }

    private void sendVerificationMessage(String playerName, String translationKey) {
        // Tries the exact name first, then a case-insensitive scan of online players; a player who
        // is offline gets no message.
        Player player = getServer().getPlayerExact(playerName);
        if (player == null) for (Player online : getServer().getOnlinePlayers())
            if (online.getName().equalsIgnoreCase(playerName)) { player = online; break; }
        if (player != null && player.isOnline())
            player.sendMessage(Translations.translate(player, translationKey));
    }

    public void expireVerifications() {
        // Each entry returned by expire gets a timeout message.
        for (VerificationRegistry.VerificationEntry entry : verifications.expire())
            sendVerificationMessage(entry.playerName, "verify_timeout");
    }

    /** Expires stale verifications, then drains the pending ones. */
    public List<PendingVerification> drainVerifications() {
        // Expiry runs first so codes that timed out are reported before the remaining entries are
        // drained.
        expireVerifications();
        List<PendingVerification> active = new ArrayList<>();
        for (VerificationRegistry.VerificationEntry entry : verifications.drain())
            active.add(new PendingVerification(entry));
        return active;
    }

    /**
     * Read-only view of a drained entry; the private entry reference lets resolveVerification
     * match it back against the registry, and the private constructor means only
     * drainVerifications creates these.
     */
    public static class PendingVerification {
        public final String playerName, code;
        private final VerificationRegistry.VerificationEntry entry;
        private PendingVerification(VerificationRegistry.VerificationEntry entry) {
            this.playerName = entry.playerName; this.code = entry.code; this.entry = entry;
        }
    }

    // ── Regenerar sala ────────────────────────────────────────────────────────
    public void regenerateRoom() {
        // A fresh id and token replace both values and are saved at once, so a restart keeps the
        // new room.
        currentRoomId    = genRoomId();
        currentRoomToken = genRoomToken();
        getConfig().set("vcmc-room-id", currentRoomId);
        getConfig().set("vcmc-room-token", currentRoomToken);
        saveConfig();
        // Limpiar estados de voz
        if (playerManager != null) playerManager.resetStates();
        // Megaphones and the coordinate task are reset for the new room; startCoordTask also
        // writes currentRoomId again with the same value.
        clearMegaphones();
        startCoordTask(currentRoomId);
        // Every online player is told the new room code.
        for (Player p : getServer().getOnlinePlayers())
            p.sendMessage(Translations.translateWithPlaceholder(
                    p, "room_reset_auto", "room", currentRoomId));
        getLogger().info("[VCMC] Sala regenerada: " + currentRoomId);
    }

    public void setRoom(String roomId, String token) {
        currentRoomId = roomId;
        // Unlike regenerateRoom this takes the caller's values, maps a null token to an empty one
        // and sends no chat message.
        currentRoomToken = token == null ? "" : token;
        getConfig().set("vcmc-room-id", currentRoomId);
        getConfig().set("vcmc-room-token", currentRoomToken);
        saveConfig();
        if (playerManager != null) playerManager.resetStates();
        clearMegaphones();
        startCoordTask(currentRoomId);
    }

    /**
     * Guarda en memoria las configuraciones de voz del jugador y las envía al relay.
     * Ejecuta en hilo async para no bloquear el principal.
     */
    public void pushPlayerSettings(final Player player, JsonObject settings) {
        // Room id and token are captured now so the async upload targets the room in effect at
        // call time even if it changes meanwhile; with no room or null settings nothing is stored
        // or sent.
        final String roomId = currentRoomId;
        final String roomToken = currentRoomToken;
        if (roomId == null || roomId.isEmpty() || settings == null) return;
        final String playerKey = PlayerManager.normalizeKey(player.getName());
        final String gamertag  = player.getName();  // nombre real sin normalizar

        final String baseUrl = getRelayUrl();
        // Guardar/actualizar en memoria (merge)
        JsonObject existing = playerConfigs.get(playerKey);
        // Merge step: keys from settings overwrite stored keys and other stored keys remain, so
        // stored {volume:1, radius:10} plus {radius:20} gives {volume:1, radius:20}.
        if (existing == null) existing = new JsonObject();
        for (java.util.Map.Entry<String, com.google.gson.JsonElement> e : settings.entrySet())
            existing.add(e.getKey(), e.getValue());
        playerConfigs.put(playerKey, existing);

        getServer().getScheduler().runTaskAsynchronously(this, new Runnable() {
            @Override
            public void run() {
                try {
                    // The body carries only the incoming settings, not the merged object, along
                    // with the normalized key and the unnormalized name.
                    JsonObject body = new JsonObject();
                    body.addProperty("player", playerKey);
                    body.addProperty("gamertag", gamertag);
                    body.add("settings", settings);
                    java.net.URL url = new java.net.URL(baseUrl + "/settings/" + roomId);
                    java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    // The token header is added only when a token exists.
                    if (roomToken != null && !roomToken.isEmpty())
                        conn.setRequestProperty("x-vcmc-token", roomToken);
                    // Five-second connect and read limits bound how long the async thread can
                    // block.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setDoOutput(true);
                    try (java.io.OutputStream os = conn.getOutputStream()) {
                        os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    // HttpURLConnection sends lazily, so reading the response code forces the
                    // exchange; any failure is swallowed and the in-memory merge stays in place.
                    conn.getResponseCode(); // trigger request
                    conn.disconnect();
                } catch (Exception ignored) {}
            }
        });
    }

    public String getRelayUrl() { return relayUrl; }

    /**
     * Resolves the relay URL from the vcmc.relayUrl system property, the VCMC_RELAY_URL
     * environment variable or config.yml, in that order. A value that is not http(s)
     * fails startup; trailing slashes are removed.
     */
    private String resolveRelayUrl() {
        String value = System.getProperty("vcmc.relayUrl", "").trim();
        if (value.isEmpty()) value = System.getenv("VCMC_RELAY_URL") == null ? "" : System.getenv("VCMC_RELAY_URL").trim();
        if (value.isEmpty()) value = getConfig().getString("relay-url", "https://relay.example:8443") == null
            ? "" : getConfig().getString("relay-url", "https://relay.example:8443").trim();
        if (!value.startsWith("http://") && !value.startsWith("https://"))
            throw new IllegalStateException("relay-url debe comenzar con http:// o https://");
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        return value;
    }

    public void startCoordTask(String roomId) {
        // Cancels any previous task so only one coordinate task is scheduled at a time.
        stopCoordTask();
        currentRoomId = roomId;
        coordTask = new CoordTask(this, playerManager, roomId);
        // Clamped to 4..40 ticks, so 2 becomes 4, 100 becomes 40 and 10 stays 10; the first run
        // waits 20 ticks.
        long tickInterval = Math.max(4, Math.min(40, settingCoordInterval));
        coordTask.runTaskTimer(this, 20L, tickInterval);
        // The web voice bridge starts only when an interop other than a no-op is available.
        if (webVoiceRelayClient != null && voiceInterop.isAvailable()) webVoiceRelayClient.start(roomId);
    }

    private void loadSettings() {
        settingGroups                   = getConfig().getBoolean("settings.groups", false);
        settingStarterBooks             = getConfig().getBoolean("settings.starter-books", true);
        settingHearSpectators           = getConfig().getBoolean("settings.hear-spectators", true);
        settingShowIcons                = getConfig().getBoolean("settings.show-icons", true);
        settingNametagMicOnlyWhileSpeaking =
            getConfig().getBoolean("settings.nametag-mic-only-while-speaking", true);
        settingShowTabIcons             = getConfig().getBoolean("settings.show-tab-icons", true);
        settingNativeNameIcons          = getConfig().getBoolean("settings.native-name-icons", true);
        settingShowTitles               = getConfig().getBoolean("settings.show-titles", true);
        settingSpatialAudio             = getConfig().getBoolean("settings.spatial-audio", true);
        settingForceGlobalAudioSettings = getConfig().getBoolean("settings.force-global-audio-settings", false);
        // Out-of-range values are clamped, so a radius of 80 becomes 50 and an intensity of -0.2
        // becomes 0.
        settingGlobalAudioRadius        = Math.max(1.0, Math.min(50.0, getConfig().getDouble("settings.global-audio-radius", 15.0)));
        settingGlobalSpatialIntensity   = Math.max(0.0, Math.min(1.0, getConfig().getDouble("settings.global-spatial-intensity", 0.7)));
        settingGlobalMonoAudio          = getConfig().getBoolean("settings.global-mono-audio", false);
        // contains with ignoreDefault true checks only the server's own file, so the bundled
        // default mode does not hide a legacy value; an absent or blank mode falls back to the old
        // boolean, true giving chat and false giving off.
        String loadedSttMode = getConfig().contains("settings.speech-to-text-mode", true)
            ? getConfig().getString("settings.speech-to-text-mode") : null;
        if (loadedSttMode == null || loadedSttMode.trim().isEmpty())
            loadedSttMode = getConfig().getBoolean("settings.speech-to-text", false) ? "chat" : "off";
        setSpeechToTextMode(loadedSttMode);
        settingAllowRecording           = getConfig().getBoolean("settings.allow-recording", true);
        settingAllowDirectoryHandoff    = getConfig().getBoolean("settings.allow-directory-handoff", true);
        settingCoordInterval            = Math.max(4, Math.min(40, getConfig().getInt("settings.coord-interval", 10)));
        // Group limit is clamped to 1..20, so 0 becomes 1.
        settingMaxGroupsPerPlayer       = Math.max(1, Math.min(20, getConfig().getInt("settings.max-groups-per-player", 1)));
        settingEnvironmentalSfx         = getConfig().getBoolean("settings.environmental-sfx", false);
        settingEnvironmentWater         = getConfig().getBoolean("settings.environment-water", true);
        settingEnvironmentLava          = getConfig().getBoolean("settings.environment-lava", true);
        settingEnvironmentDimensions    = getConfig().getBoolean("settings.environment-dimensions", true);
        settingEnvironmentCaves         = getConfig().getBoolean("settings.environment-caves", true);
        String loadedMegaphoneMode =
            getConfig().getString("settings.megaphone-mode", "sfu");
        // A missing key yields sfu; any value other than p2p or sfu, auto included, becomes auto.
        settingMegaphoneMode = "p2p".equals(loadedMegaphoneMode)
            || "sfu".equals(loadedMegaphoneMode) ? loadedMegaphoneMode : "auto";
    }

    public void saveSettings() {
        // Writes each setting back to the in-memory config, then saves the file once at the end.
        getConfig().set("settings.groups",                   settingGroups);
        getConfig().set("settings.starter-books",             settingStarterBooks);
        getConfig().set("settings.hear-spectators",           settingHearSpectators);
        getConfig().set("settings.show-icons",                settingShowIcons);
        getConfig().set("settings.nametag-mic-only-while-speaking",
            settingNametagMicOnlyWhileSpeaking);
        getConfig().set("settings.show-tab-icons",            settingShowTabIcons);
        getConfig().set("settings.native-name-icons",         settingNativeNameIcons);
        getConfig().set("settings.show-titles",               settingShowTitles);
        getConfig().set("settings.spatial-audio",             settingSpatialAudio);
        getConfig().set("settings.force-global-audio-settings", settingForceGlobalAudioSettings);
        getConfig().set("settings.global-audio-radius",       settingGlobalAudioRadius);
        getConfig().set("settings.global-spatial-intensity",  settingGlobalSpatialIntensity);
        getConfig().set("settings.global-mono-audio",         settingGlobalMonoAudio);
        // Mode and derived boolean are both written so the legacy key stays consistent with the
        // mode; direct chat is always stored as false.
        getConfig().set("settings.speech-to-text-mode",       settingSpeechToTextMode);
        getConfig().set("settings.speech-to-text",            settingSpeechToText);
        getConfig().set("settings.speech-to-text-direct-chat", false);
        getConfig().set("settings.allow-recording",           settingAllowRecording);
        getConfig().set("settings.coord-interval",            settingCoordInterval);
        getConfig().set("settings.max-groups-per-player",     settingMaxGroupsPerPlayer);
        getConfig().set("settings.environmental-sfx",         settingEnvironmentalSfx);
        getConfig().set("settings.environment-water",         settingEnvironmentWater);
        getConfig().set("settings.environment-lava",          settingEnvironmentLava);
        getConfig().set("settings.environment-dimensions",    settingEnvironmentDimensions);
        getConfig().set("settings.environment-caves",         settingEnvironmentCaves);
        getConfig().set("settings.megaphone-mode",            settingMegaphoneMode);
        saveConfig();
    }

    public void stopCoordTask() {
        // Does nothing when no task exists or it is already cancelled; coordTask is null
        // afterwards either way.
        if (coordTask != null && !coordTask.isCancelled()) coordTask.cancel();
        coordTask = null;
    }

    public WebVoiceBridge getWebVoiceRelayClient() { return webVoiceRelayClient; }

    public static String genRoomId() {
        // Seven characters from 36 symbols give 36^7 = 78,364,164,096 possible ids; onEnable
        // rejects a stored id of any other length.
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder(7);
        for (int i = 0; i < 7; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    public static String genRoomToken() {
        // Forty characters from 62 symbols; onEnable only checks that a stored token is non-empty.
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder(40);
        for (int i = 0; i < 40; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    // ── Auto-detección de IP pública ──────────────────────────────────────────
    // Intenta varios servicios públicos en orden y devuelve la primera respuesta no vacía.
    final String detectPublicIp() {
        // Three public address-echo services are tried in order, each with 4-second connect and
        // read timeouts; the first non-empty trimmed first line wins, and null is returned if
        // every one fails.
        String[] providers = {
            "https://api.ipify.org",
            "https://checkip.amazonaws.com",
            "https://icanhazip.com"
        };
        for (String provider : providers) {
            try {
                java.net.URL url = new java.net.URL(provider);
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(4000);
                try (java.io.BufferedReader br = new java.io.BufferedReader(
                        new java.io.InputStreamReader(conn.getInputStream()))) {
                    String line = br.readLine();
                    if (line != null) {
                        line = line.trim();
                        if (!line.isEmpty()) return line;
                    }
                }
                conn.disconnect();
            } catch (Exception ignored) {
                // intentar siguiente proveedor
            }
        }
        return null;
    }
    /**
     * Lookups and removal use normalizeKey, the same key form that setMegaphone stores.
     */
    public boolean isMegaphone(String name) { return megaphones.contains(PlayerManager.normalizeKey(name)); }
    public int getMegaphoneCount() { return megaphones.size(); }

    public boolean setMegaphone(Player player, boolean enabled) {
        String key = PlayerManager.normalizeKey(player.getName());
        // changed is true only when the set really changed, so enabling a current holder gives
        // false; enabling also clears the player's SFX override.
        boolean changed = enabled ? megaphones.add(key) : megaphones.remove(key);
        if (enabled && sfxManager != null) {
            sfxManager.clearOverride(key);
        }
        // Clients reachable through Geyser get the state as a coded title; other clients get an
        // action-bar hint on enable, or on disable a state refresh one tick later if they are
        // still online.
        if (geyserAvailable && GeyserBridge.isAvailableFor(this, player))
            player.sendTitle(enabled ? "vcmc_meg_on;" : "vcmc_meg_off;", "", 0, 20, 5);
        else if (enabled) {
            if (playerManager != null) playerManager.showActionBarHint(player);
        } else if (playerManager != null) {
            // Refrescar el estado en el siguiente tick.
            getServer().getScheduler().runTaskLater(this, new Runnable() {
                @Override public void run() {
                    if (player.isOnline()) playerManager.refreshState(player);
                }
            }, 1L);
        }
        // Notificar el cambio al servidor de voz directo.
        if (changed && directVoiceServer != null) directVoiceServer.sendVoiceState(player);
        return changed;
    }

    public void clearMegaphone(String name) { megaphones.remove(PlayerManager.normalizeKey(name)); }

    public void clearMegaphones() {
        // Holders are notified before the set is cleared because the check needs membership; keys
        // of offline players are just dropped.
        for (Player player : getServer().getOnlinePlayers()) {
            if (!megaphones.contains(PlayerManager.normalizeKey(player.getName()))) continue;
            if (geyserAvailable && GeyserBridge.isAvailableFor(this, player))
                player.sendTitle("vcmc_meg_off;", "", 0, 20, 5);
            else if (playerManager != null) playerManager.refreshState(player);
        }
        megaphones.clear();
    }

    public static VCMCPlugin getInstance() { return instance; }
    public PlayerManager getPlayerManager() { return playerManager; }
    public GroupManager getGroupManager() { return groupManager; }
    public DirectVoiceServer getDirectVoiceServer() { return directVoiceServer; }
    public UiMenuListener getNativeUiBridge() { return nativeUiBridge; }
    NativeSkinCache getNativeSkinCache() { return nativeSkinCache; }
    public SfxManager getSfxManager() { return sfxManager; }
    public VoicePolicyStore getVoicePolicyManager() { return voicePolicyManager; }
    public VoiceInterop getVoiceInterop() { return voiceInterop; }
    public boolean isGeyserAvailable()      { return geyserAvailable; }
    public JavaMenu getJavaMenu()           { return javaMenu; }
    public String getCurrentRoomId()        { return currentRoomId; }
    public String getCurrentRoomToken()     { return currentRoomToken; }
    public ResourcePackServer getRpManager() { return rpManager; }
}
