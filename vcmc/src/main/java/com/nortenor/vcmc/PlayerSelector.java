package com.nortenor.vcmc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** Resolves a player name or a plain vanilla selector (@a, @p, @r, @s) to online players. */
public final class PlayerSelector {

    /**
     * Offered by complete(); select() matches these same four by its switch cases.
     */
    private static final List<String> SELECTORS = List.of("@a", "@p", "@r", "@s");

    private PlayerSelector() {
    }

    /** The matching online players; empty (never null) when nothing or an invalid selector matches. */
    public static Collection<Player> select(CommandSender sender, String selector) {
        // Copied so @r can pick by index and @a hands back a list that doesn't change as players
        // join or leave.
        List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        String value = selector == null ? "" : selector.trim();
        // Selectors match regardless of case, so "@A" behaves as "@a".
        switch (value.toLowerCase()) {
            case "@a":
                return online;
            case "@s":
                return sender instanceof Player ? List.of((Player) sender) : Collections.emptyList();
            case "@r":
                return online.isEmpty() ? Collections.emptyList()
                        : List.of(online.get(ThreadLocalRandom.current().nextInt(online.size())));
            case "@p":
                Player nearest = nearest(sender, online);
                return nearest == null ? Collections.emptyList() : List.of(nearest);
            default:
                // Any other @ form (such as @e or @a[...]) matches nothing rather than being
                // looked up as a player name.
                if (value.startsWith("@")) return Collections.emptyList();
                for (Player player : online) {
                    if (player.getName().equalsIgnoreCase(value)) return List.of(player);
                }
                return Collections.emptyList();
        }
    }

    /** Online player names and the selectors that start with the prefix (case-insensitive). */
    public static List<String> complete(String prefix) {
        String lower = prefix == null ? "" : prefix.toLowerCase();
        List<String> out = new ArrayList<>();
        for (String selector : SELECTORS) {
            if (selector.startsWith(lower)) out.add(selector);
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().toLowerCase().startsWith(lower)) out.add(player.getName());
        }
        return out;
    }

    // The player nearest to the sender; a sender without a position (the console) is at the spawn of the first world.
    private static Player nearest(CommandSender sender, List<Player> online) {
        Location origin = sender instanceof Entity ? ((Entity) sender).getLocation()
                : Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0).getSpawnLocation();
        if (origin == null) return null;
        Player best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Player player : online) {
            // Players in another world are skipped, since Bukkit refuses distances between
            // locations in different worlds.
            if (!player.getWorld().equals(origin.getWorld())) continue;
            // Squared distance gives the same ordering as real distance without a square root.
            double distance = origin.distanceSquared(player.getLocation());
            // Strict less-than keeps the earlier player in online order on a tie.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = player;
            }
        }
        return best;
    }
}
