package com.nortenor.vcmc;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

/**
 * PlaceholderAPI placeholders for other plugins (scoreboards, tab lists, chat):
 * %vcmc_mic_icon% (nametag icon), %vcmc_tab_icon%, %vcmc_status% and %vcmc_level% (voice level).
 */
public class VcmcPlaceholderExpansion extends PlaceholderExpansion {
    private final VCMCPlugin plugin;
    private final PlayerManager playerManager;

    public VcmcPlaceholderExpansion(VCMCPlugin plugin, PlayerManager playerManager) {
        this.plugin = plugin;
        this.playerManager = playerManager;
    }

    @Override
    public String getIdentifier() {
        return "vcmc";
    }

    @Override
    public String getAuthor() {
        return "Nortenor";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        // Every value needs a player, so with none this returns an empty string instead of null.
        if (player == null || params == null) return "";
        // Lowercasing makes names case-insensitive, so %vcmc_MIC_ICON% also matches.
        switch (params.toLowerCase()) {
            case "mic_icon": return playerManager.getNametagIcon(player);
            case "tab_icon": return playerManager.getTabIcon(player);
            case "status": return playerManager.getVoiceStatus(player);
            case "level": return String.valueOf(playerManager.getScore(player));
            // Null tells PlaceholderAPI the name is unknown, so the raw placeholder stays in the
            // text.
            default: return null;
        }
    }
}
