/*
 * Builds and posts the voice heartbeat for the current room, and handles the speech-to-text events
 * that come back. Each run walks the online players and splits them into alive and pending. It
 * collects changed positions, per-player meta and pending mute/deafen pulses, then adds room
 * settings, STT acks, the SFX catalog, verification codes and config requests. The JSON is
 * serialized on the calling thread and handed to a CoordRequest scheduled asynchronously. The
 * inFlight flag is set just before that handoff, and later runs do nothing while it stays set.
 * processSpeechToText adds every received utterance ID to ackedIds so the next heartbeats report
 * them, drops repeats seen within a minute, and publishes the cleaned text.
 */
package com.nortenor.vcmc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class CoordTask extends BukkitRunnable {

  // Referencia al plugin principal de Vcmc
  final VCMCPlugin plugin;
  // Gestor de estado de los jugadores (conexión, ubicación, mute/deafen)
  final PlayerManager playerManager;
  // Identificador de la sala de voz actual para este heartbeat
  private String roomId;

  // Control de concurrencia - evita que se disparen dos heartbeats en paralelo si el anterior aún no termina
  final AtomicBoolean inFlight = new AtomicBoolean(false);

  // Control de sincronización completa - marca cuándo fue el último heartbeat con datos de todos los jugadores
  private volatile long lastFullSyncMillis = 0L;

  // Contador de iteraciones
  final AtomicInteger counter = new AtomicInteger(0);

  // IDs de utterances de STT ya confirmados
  final Set<String> ackedIds = ConcurrentHashMap.newKeySet();

  // Utterances de STT recientes para evitar duplicados
  private final Map<String, Long> recentUtterances = new ConcurrentHashMap<>();

  // Constructor - recibe el plugin principal, el gestor de jugadores y el ID de sala inicial
  public CoordTask(VCMCPlugin plugin, PlayerManager playerManager, String roomId) {
    this.plugin = plugin;
    this.playerManager = playerManager;
    this.roomId = roomId;
  }

  // Prepara el estado de los jugadores y lo envía al relay de forma asíncrona
  @Override
  public void run() {
    // Returning here leaves every player's tick counters and last-sent position untouched, so
    // nothing pending is lost while a request is still outstanding.
    if (inFlight.get()) return;
    // Without a room there is no URL to post to, and the full-sync timestamp is not advanced
    // either.
    if (roomId == null || roomId.isEmpty()) return;

    long nowMillis = System.currentTimeMillis();
    // A full sync is due 5000 ms after the last one: last at 10000 and now 14999 gives false,
    // 15000 gives true. lastFullSyncMillis starts at 0, so the first run is always a full sync.
    boolean sendFullSync = nowMillis - lastFullSyncMillis >= 5000;
    // The timestamp is taken when the full sync is chosen, not when the request succeeds.
    if (sendFullSync) lastFullSyncMillis = nowMillis;

    List<String> aliveNames = new ArrayList<>();
    List<String> pendingPlayers = new ArrayList<>();
    List<JsonObject> moved = new ArrayList<>();
    List<JsonObject> forceMutes = new ArrayList<>();
    List<JsonObject> selfMutes = new ArrayList<>();
    List<JsonObject> forceDeafens = new ArrayList<>();
    List<JsonObject> selfDeafens = new ArrayList<>();
    List<String> externalVoicePlayers = new ArrayList<>();
    JsonObject meta = new JsonObject();

    // One snapshot is read so that the custom indices used for meta and the catalog definitions
    // sent below come from the same view.
    SfxManager.Snapshot sfx = plugin.getSfxManager().getSnapshot();
    VoiceInterop voiceInterop = plugin.getVoiceInterop();

    for (Player player : plugin.getServer().getOnlinePlayers()) {
      String name = PlayerManager.normalizeKey(player.getName());
      PlayerAudioFlags flags = playerManager.getOrCreateState(name);
      // An external client counts as connected even when its connection state is not CONNECTED.
      boolean externalClient = voiceInterop != null && voiceInterop.isExternalClient(player.getUniqueId());

      if (voiceInterop != null && voiceInterop.usesServerAudio(player.getUniqueId())) {
        externalVoicePlayers.add(name);
      }

      // Groups are refreshed before the connection check, so pending players are refreshed too.
      if (plugin.settingGroups) {
        plugin.getGroupManager().refresh(player);
      }

      // Pending players get no meta and no position, and their mute/deafen tick counters are not
      // decremented, so those pulses wait until they connect.
      if (flags.connectionState != PlayerAudioFlags.ConnectionState.CONNECTED && !externalClient) {
        pendingPlayers.add(name);
        continue;
      }

      aliveNames.add(name);

      // The entry is attached to meta only if at least one property was set, which keeps players
      // with no extras out of the map.
      JsonObject metaEntry = new JsonObject();
      boolean hasMeta = false;

      if (plugin.settingGroups) {
        Integer group = plugin.getGroupManager().getGroupNumberOf(name);
        if (group != null) {
          metaEntry.addProperty("group", group);
          hasMeta = true;
        }
      }

      // The spectator mark is sent only when spectators are not meant to be heard.
      if (!plugin.settingHearSpectators && player.getGameMode() == GameMode.SPECTATOR) {
        metaEntry.addProperty("spectator", true);
        hasMeta = true;
      }

      if (plugin.isMegaphone(name)) {
        metaEntry.addProperty("megaphone", true);
        hasMeta = true;
      }

      String sfxEffect = plugin.getSfxManager().getPlayerEffect(name);
      int builtin = plugin.getSfxManager().getBaseIndex(sfxEffect);
      Integer custom = sfx.indices.get(sfxEffect);
      // Built-in effects use indices 1 to 4 and custom ones 5 to 16. Values outside those ranges
      // are dropped, and both keys can be present for one player.
      if (builtin >= 1 && builtin <= 4) {
        metaEntry.addProperty("sfx", builtin);
        hasMeta = true;
      }
      if (custom != null && custom >= 5 && custom <= 16) {
        metaEntry.addProperty("customSfx", custom);
        hasMeta = true;
      }

      if (hasMeta) meta.add(name, metaEntry);

      World world = player.getWorld();
      World.Environment env = world.getEnvironment();
      // Dimension codes: the End is 1, the Nether is 2, and every other environment is 0.
      // dimensionId below is what tells custom worlds apart.
      int dim = env == World.Environment.THE_END ? 1 : env == World.Environment.NETHER ? 2 : 0;
      String dimId = dimensionId(world);
      // floor is used because a plain cast truncates toward zero: x = -0.5 must map to block -1,
      // not 0.
      int px = (int) Math.floor(player.getLocation().getX());
      int py = (int) Math.floor(player.getLocation().getY());
      int pz = (int) Math.floor(player.getLocation().getZ());
      float yaw = player.getLocation().getYaw();
      // IEEEremainder wraps the difference into [-180, 180]. Yaw 359 against a last yaw of 1 gives
      // 358, which wraps to -2, so abs 2 >= 1 counts as moved. A NaN last yaw also counts as
      // moved, and with spatial audio off this is always false.
      boolean yawMoved = plugin.settingSpatialAudio && (Float.isNaN(flags.lastYaw) || Math.abs(Math.IEEEremainder(yaw - flags.lastYaw, 360.0)) >= 1.0);

      // The last-sent values are updated only when a position is sent, so movement inside one
      // block is not reported until the block, dimension or yaw changes or a full sync comes
      // round.
      if (sendFullSync || px != flags.lastX || py != flags.lastY || pz != flags.lastZ || dim != flags.lastDimension || !dimId.equals(flags.lastDimensionId) || yawMoved) {
        JsonObject pos = new JsonObject();
        pos.addProperty("name", name);
        pos.addProperty("x", px);
        pos.addProperty("y", py);
        pos.addProperty("z", pz);
        pos.addProperty("dim", dim);
        pos.addProperty("dimensionId", dimId);
        if (plugin.settingSpatialAudio) pos.addProperty("yaw", yaw);
        moved.add(pos);
        flags.lastX = px;
        flags.lastY = py;
        flags.lastZ = pz;
        flags.lastDimension = dim;
        flags.lastDimensionId = dimId;
        // Storing NaN while spatial audio is off forces a resend as soon as it is turned on.
        flags.lastYaw = plugin.settingSpatialAudio ? yaw : Float.NaN;
      }

      // Tick counters repeat the current state on that many heartbeats: a value of 3 sends it on
      // three successive runs, then stops.
      if (flags.forceMuteTicks > 0) {
        JsonObject forceMute = new JsonObject();
        forceMute.addProperty("name", name);
        forceMute.addProperty("muted", flags.latched);
        forceMutes.add(forceMute);
        flags.forceMuteTicks--;
      }

      if (flags.selfMuteTicks > 0) {
        JsonObject self = new JsonObject();
        self.addProperty("name", name);
        self.addProperty("muted", flags.selfMuted);
        selfMutes.add(self);
        flags.selfMuteTicks--;
      }

      // While server-deafened, the entry is sent on every heartbeat. After the deafen clears, any
      // remaining forceDeafenTicks send deafened=false.
      if (flags.serverDeafened || flags.forceDeafenTicks > 0) {
        JsonObject forcedDeafen = new JsonObject();
        forcedDeafen.addProperty("name", name);
        forcedDeafen.addProperty("deafened", flags.serverDeafened);
        forceDeafens.add(forcedDeafen);
        if (flags.forceDeafenTicks > 0) flags.forceDeafenTicks--;
      }

      if (flags.selfDeafenTicks > 0) {
        JsonObject selfDeafen = new JsonObject();
        selfDeafen.addProperty("name", name);
        selfDeafen.addProperty("deafened", flags.deafened);
        selfDeafens.add(selfDeafen);
        flags.selfDeafenTicks--;
      }
    }

    JsonObject payload = new JsonObject();

    // alive, pendingPlayers, externalVoicePlayers and moved are always present, even when empty.
    // The mute and deafen arrays appear only when non-empty.
    JsonArray aliveArr = new JsonArray();
    for (String name : aliveNames) aliveArr.add(name);
    payload.add("alive", aliveArr);

    JsonArray pendingArr = new JsonArray();
    for (String name : pendingPlayers) pendingArr.add(name);
    payload.add("pendingPlayers", pendingArr);

    JsonArray externalArr = new JsonArray();
    for (String name : externalVoicePlayers) externalArr.add(name);
    payload.add("externalVoicePlayers", externalArr);

    AudioNode audioNode = plugin.getAudioNodeAdvertisement();
    if (audioNode != null) payload.add("audioNode", audioNode.toJson());

    DirectVoiceServer directVoiceServer = plugin.getDirectVoiceServer();
    if (directVoiceServer != null) {
      JsonArray offers = directVoiceServer.buildAppSessions();
      if (offers.size() > 0) payload.add("directVoiceOffers", offers);
    }

    JsonArray movedArr = new JsonArray();
    for (JsonObject pos : moved) movedArr.add(pos);
    payload.add("moved", movedArr);

    if (!forceMutes.isEmpty()) {
      JsonArray arr = new JsonArray();
      for (JsonObject j : forceMutes) arr.add(j);
      payload.add("forceMutes", arr);
    }
    if (!selfMutes.isEmpty()) {
      JsonArray arr = new JsonArray();
      for (JsonObject j : selfMutes) arr.add(j);
      payload.add("selfMutes", arr);
    }
    if (!forceDeafens.isEmpty()) {
      JsonArray arr = new JsonArray();
      for (JsonObject j : forceDeafens) arr.add(j);
      payload.add("forceDeafens", arr);
    }
    if (!selfDeafens.isEmpty()) {
      JsonArray arr = new JsonArray();
      for (JsonObject j : selfDeafens) arr.add(j);
      payload.add("selfDeafens", arr);
    }

    JsonObject settings = new JsonObject();
    settings.addProperty("groups", plugin.settingGroups);
    settings.addProperty("hearSpectators", plugin.settingHearSpectators);
    settings.addProperty("requireAuth", true);
    settings.addProperty("spatialAudio", plugin.settingSpatialAudio);
    settings.addProperty("forceGlobalAudioSettings", plugin.settingForceGlobalAudioSettings);
    settings.addProperty("globalAudioRadius", plugin.settingGlobalAudioRadius);
    settings.addProperty("globalSpatialIntensity", plugin.settingGlobalSpatialIntensity);
    settings.addProperty("globalMonoAudio", plugin.settingGlobalMonoAudio);
    settings.addProperty("speechToText", plugin.settingSpeechToText);
    settings.addProperty("speechToTextMode", plugin.settingSpeechToTextMode);
    settings.addProperty("speechToTextDirectChat", false);
    settings.addProperty("allowRecording", plugin.settingAllowRecording);
    settings.addProperty("allowDirectoryHandoff", plugin.settingAllowDirectoryHandoff);
    // The distance is clamped to [4, 256]: a configured 300 becomes 256, and 2 becomes 4.
    settings.addProperty("maxVoiceDistance", Math.max(4.0, Math.min(256.0, plugin.settingForceGlobalAudioSettings ? plugin.settingGlobalAudioRadius : plugin.getConfig().getDouble("direct-voice.max-distance", 48.0))));
    JsonArray globalGroups = new JsonArray();
    JsonArray outsideGroups = new JsonArray();
    // When groups are disabled, both group lists go out as empty arrays.
    if (plugin.settingGroups) {
      for (Integer group : plugin.getGroupManager().globalVoiceGroups()) globalGroups.add(group);
      for (Integer group : plugin.getGroupManager().outsideProximityGroups()) outsideGroups.add(group);
    }
    settings.add("globalVoiceGroups", globalGroups);
    settings.add("outsideProximityGroups", outsideGroups);
    settings.add("forceSfuGroups", new JsonArray());
    settings.addProperty("megaphoneMode", plugin.settingMegaphoneMode);
    settings.add("playerVoicePolicies", plugin.getVoicePolicyManager() == null ? new JsonObject() : plugin.getVoicePolicyManager().toJson());
    payload.add("roomSettings", settings);

    // At most 100 acked IDs go per heartbeat. Iteration order of the concurrent key set is
    // unspecified, so which IDs fill the 100 is arbitrary. This exact list is handed to the
    // request along with the payload.
    List<String> ackSnapshot = new ArrayList<>(ackedIds);
    if (ackSnapshot.size() > 100) ackSnapshot = new ArrayList<>(ackSnapshot.subList(0, 100));

    if (!ackSnapshot.isEmpty()) {
      JsonArray acks = new JsonArray();
      for (String id : ackSnapshot) acks.add(id);
      payload.add("speechToTextAcks", acks);
    }

    // The dirty flag is read once and passed to the request. The revision is always sent, but the
    // full catalog only when dirty. deepCopy keeps the snapshot's own tree out of the payload.
    boolean sendSfxCatalog = plugin.getSfxManager().isDirty();
    payload.addProperty("sfxCatalogRevision", String.valueOf(plugin.getSfxManager().getRevision()));
    if (sendSfxCatalog) {
      JsonObject catalog = new JsonObject();
      catalog.addProperty("revision", String.valueOf(plugin.getSfxManager().getRevision()));
      catalog.add("effects", sfx.definitions.deepCopy());
      payload.add("sfxCatalog", catalog);
    }

    payload.add("meta", meta);

    // The drained list is also passed to the request together with the payload it was written
    // into.
    List<VCMCPlugin.PendingVerification> pendingPush = plugin.drainVerifications();
    if (!pendingPush.isEmpty()) {
      JsonArray codes = new JsonArray();
      for (VCMCPlugin.PendingVerification pv : pendingPush) {
        JsonObject item = new JsonObject();
        item.addProperty("name", pv.playerName);
        item.addProperty("code", pv.code);
        codes.add(item);
      }
      payload.add("verifications", codes);
    }

    // Players with a native direct-voice session or an external UI are excluded from config
    // requests. Only alive players without a stored config are asked for one.
    Set<String> needKnown = new HashSet<>();
    DirectVoiceServer needServer = plugin.getDirectVoiceServer();
    if (needServer != null) {
      for (Player p : plugin.getServer().getOnlinePlayers()) {
        if (needServer.hasNativeSession(p)) needKnown.add(PlayerManager.normalizeKey(p.getName()));
      }
    }
    if (voiceInterop != null && voiceInterop.isAvailable()) {
      for (Player p : plugin.getServer().getOnlinePlayers()) {
        if (voiceInterop.usesExternalUi(p.getUniqueId())) {
          needKnown.add(PlayerManager.normalizeKey(p.getName()));
        }
      }
    }
    List<String> needConfig = new ArrayList<>();
    for (String alive : aliveNames) {
      if (!needKnown.contains(alive) && !plugin.hasPlayerConfig(alive)) {
        needConfig.add(alive);
      }
    }
    if (!needConfig.isEmpty()) {
      JsonArray arr = new JsonArray();
      for (String n : needConfig) arr.add(n);
      payload.add("needConfig", arr);
      // Player names are logged only when there are 10 or fewer.
      plugin.getLogger().info("[VCMC][cfg] pidiendo config de la app para " + needConfig.size() + " jugador(es)" + (needConfig.size() <= 10 ? ": " + needConfig : ""));
    }

    // The JSON, URL and token are fixed here on the calling thread, so later changes to the room
    // or token do not alter this request.
    final String json = payload.toString();
    final String urlCopy = plugin.getRelayUrl() + "/coords/" + roomId;
    final String tokenSnapshot = plugin.getCurrentRoomToken();

    // The flag is set right before scheduling, after all per-player counters have already been
    // decremented for this payload.
    inFlight.set(true);

    plugin.getServer().getScheduler().runTaskAsynchronously(plugin,
        new CoordRequest(this, urlCopy, tokenSnapshot, json, ackSnapshot, sendSfxCatalog, pendingPush));
  }

  /**
   * Returns the lowercased world key, except that "minecraft:the_nether" is reported as
   * "minecraft:nether". Other keys, such as "minecraft:overworld", pass through unchanged.
   */
  private static String dimensionId(World world) {
    String key = world.getKey().toString().toLowerCase(Locale.ROOT);
    return "minecraft:the_nether".equals(key) ? "minecraft:nether" : key;
  }

  // Procesa los eventos de speech-to-text recibidos: confirma, deduplica y publica
  void processSpeechToText(List<SpeechEntry> events) {
    long now = System.currentTimeMillis();
    // Pruning first means an utterance ID older than 60 seconds is treated as new and can be
    // published again.
    recentUtterances.entrySet().removeIf(entry -> now - entry.getValue() > 60_000);

    for (SpeechEntry event : events) {
      // Every received ID is acked, including duplicates and events dropped below, so each one is
      // reported back in later heartbeats.
      ackedIds.add(event.utteranceId);
      // Si el mismo ID ya fue procesado, lo ignoramos para evitar spam en chat
      if (recentUtterances.putIfAbsent(event.utteranceId, now) != null) continue;

      // The speaker is found by comparing normalized names. An unknown or offline name skips the
      // event, which stays acked.
      String wantedName = PlayerManager.normalizeKey(event.playerName);
      Player speaker = null;
      for (Player online : plugin.getServer().getOnlinePlayers()) {
        if (PlayerManager.normalizeKey(online.getName()).equals(wantedName)) {
          speaker = online;
          break;
        }
      }
      if (speaker == null || !speaker.isOnline()) continue;

      // Quita caracteres de control y códigos de color § y compacta los espacios
      String safeText = event.text.replaceAll("[\\p{Cc}§]", " ").replaceAll("\\s+", " ").trim();
      // Text made only of control characters, § or whitespace becomes empty and is not published.
      if (safeText.isEmpty()) continue;

      plugin.publishSpeechToText(speaker, safeText, event.utteranceId);
    }

    // Above 512 entries, the oldest by timestamp are removed down to 512. IDs from one batch share
    // the same timestamp, so which of them go first is arbitrary.
    if (recentUtterances.size() > 512) {
      List<Map.Entry<String, Long>> oldest = new ArrayList<>(recentUtterances.entrySet());
      oldest.sort(Comparator.comparingLong(Map.Entry::getValue));
      for (int i = 0; i < oldest.size() - 512; i++) recentUtterances.remove(oldest.get(i).getKey());
    }
  }

  // Entrada fija de evento STT (utteranceId, playerName, text)
  static final class SpeechEntry {
    final String utteranceId;
    final String playerName;
    final String text;
    SpeechEntry(String utteranceId, String playerName, String text) {
      this.utteranceId = utteranceId;
      this.playerName = playerName;
      this.text = text;
    }
  }
}
