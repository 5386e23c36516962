package com.nortenor.vcmc;

import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Bedrock players can type section-sign format codes, which Java clients cannot. They are
 * removed from VCMC commands sent from Bedrock, so group names, codes and player names
 * reach the commands as plain text.
 */
public class BedrockCommandFilter implements Listener {
    private final VCMCPlugin plugin;

    public BedrockCommandFilter(VCMCPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST priority runs first, so later listeners and the command itself see the cleaned text.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        String message = event.getMessage();
        // Messages without a section sign return before the Geyser lookup.
        if (message.indexOf('§') < 0) return;
        Player player = event.getPlayer();
        if (!GeyserBridge.isAvailableFor(plugin, player)) return;
        // Each section sign is removed together with the character after it, e.g. "/vcmc §agroup"
        // becomes "/vcmc group".
        String plain = message.replaceAll("§.?", "");
        String label = plain.substring(1).split(" ", 2)[0].toLowerCase(Locale.ROOT);
        // The namespaced form "vcmc:label" is reduced to the bare label before lookup.
        if (label.startsWith("vcmc:")) label = label.substring(5);
        // Commands not found here keep their format codes unchanged.
        if (plugin.getCommand(label) == null) return;
        event.setMessage(plain);
    }
}
