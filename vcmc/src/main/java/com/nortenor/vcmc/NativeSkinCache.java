package com.nortenor.vcmc;

import com.google.gson.JsonObject;

import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitTask;

/**
 * Skin texture URLs for player heads in the native client UI. They are taken from the profiles
 * the server already holds for online players (never looked up online) and kept while the
 * plug-in runs, so members who went offline still show their head.
 */
final class NativeSkinCache {
    private final VCMCPlugin plugin;
    /**
     * Concurrent map, because applySkin may be called off the timer task.
     */
    private final Map<UUID, String> skins = new ConcurrentHashMap<UUID, String>();
    private BukkitTask task;

    NativeSkinCache(VCMCPlugin plugin) {
        this.plugin = plugin;
    }

    void start() {
        // Cancels any earlier timer so repeated calls never stack tasks. This also empties the
        // cache.
        stop();
        // The first scan runs after 1 second and then every 10 seconds (20 ticks per second), on
        // the main thread.
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            for (Player player : plugin.getServer().getOnlinePlayers()) remember(player);
        }, 20L, 200L);
    }

    void stop() {
        if (task != null) task.cancel();
        task = null;
        // Entries are only ever removed here, so heads of departed players stay until stop.
        skins.clear();
    }

    /** Adds "skinUrl" to a native UI button when the player's skin is known. */
    void applySkin(JsonObject button, UUID playerUuid) {
        if (button == null || playerUuid == null) return;
        Player online = plugin.getServer().getPlayer(playerUuid);
        // An online player is read fresh so a changed skin shows at once.
        if (online != null) remember(online);
        String url = skins.get(playerUuid);
        if (url != null) button.addProperty("skinUrl", url);
    }

    private void remember(Player player) {
        try {
            PlayerProfile profile = player.getPlayerProfile();
            URL skin = profile == null ? null : profile.getTextures().getSkin();
            if (skin != null) skins.put(player.getUniqueId(), skin.toString());
        } catch (RuntimeException ignored) {
            // No profile textures on this server (offline mode): the button keeps the default head.
        }
    }
}
