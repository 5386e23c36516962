/*
 * Runs an update check when start is called and update-check-url is set. The download and version
 * comparison run on an asynchronous task, so the server thread never waits on the network. Only a
 * newer version schedules a task back on the main thread, which logs the news and messages each
 * online operator or vcmc.admin holder. A failed download, a blank first line, or an equal or
 * older version ends the check without output.
 */
package com.nortenor.vcmc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.bukkit.entity.Player;

/**
 * Reads the latest version from the plain-text file at update-check-url (empty = no check)
 * and tells the console and online admins when it is newer than this plug-in's version.
 */
class UpdateChecker {
    private final VCMCPlugin plugin;

    UpdateChecker(VCMCPlugin plugin) {
        this.plugin = plugin;
    }

    void start() {
        String address = plugin.getConfig().getString("update-check-url", "").trim();
        if (address.isEmpty()) return;
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                String latest = fetchLatest(address);
                if (latest == null) return;
                String current = plugin.getDescription().getVersion();
                if (!isNewer(latest, current)) return;
                // Logging and player messages go back to the main thread through runTask, because
                // Bukkit's player API is meant to be used from the server thread.
                plugin.getServer().getScheduler().runTask(plugin, new Runnable() {
                    @Override
                    public void run() {
                        plugin.getLogger().info("[VCMC] Version " + latest + " is available (running " + current + ").");
                        for (Player player : plugin.getServer().getOnlinePlayers())
                            if (player.isOp() || player.hasPermission("vcmc.admin"))
                                player.sendMessage(Translations.translateWithTwoPlaceholders(
                                    player, "update_available", "latest", latest, "current", current));
                    }
                });
            }
        });
    }

    // Compares dotted numbers (1.10.0 > 1.9.2); a missing or non-numeric part counts as 0
    private static boolean isNewer(String latest, String current) {
        String[] a = latest.split("\\."), b = current.split("\\.");
        // Parts are compared left to right, up to the longer of the two lists. For example, 2.0
        // against 1.9.9 is decided at the first part, while 1.0 against 1.0.0 pads the missing
        // part with 0 and returns false.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int diff = Integer.compare(number(a, i), number(b, i));
            if (diff != 0) return diff > 0;
        }
        return false;
    }

    private static int number(String[] parts, int i) {
        // Everything from the first non-digit onward is dropped, so "3-beta" reads as 3 and "rc1"
        // reads as 0.
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    // First non-empty line of the file, or null when it cannot be read
    private String fetchLatest(String address) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                // Only the first line is read. A blank first line gives null, the same result as a
                // failed request.
                String line = br.readLine();
                return line == null || line.trim().isEmpty() ? null : line.trim();
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
