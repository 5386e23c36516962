/*
 * Handles the player groups command and its tab completion. onCommand rejects non-players. It
 * allows only delete while the groups setting is off, and only delete or list for a member of an
 * admin-managed group. Only then does it dispatch on the lowercased first argument. The remaining
 * arguments are rejoined and re-split by parseArgs, so a quoted name or password with spaces is
 * one token. Lookups, membership and limits go through the plugin's GroupManager, and every reply
 * is a Translations message.
 */
package com.nortenor.vcmc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Groups command for players.
 *
 * <ul>
 *   <li>no arguments — open the groups menu.</li>
 *   <li>{@code create <name> ["password"]}</li>
 *   <li>{@code join <#id|name> ["password"]}</li>
 *   <li>{@code leave}</li>
 *   <li>{@code list}</li>
 *   <li>{@code delete [#id|name]}</li>
 * </ul>
 */
public class GroupsCommand implements CommandExecutor, TabCompleter {

    private final VCMCPlugin plugin;

    /**
     * Each match is either a double-quoted run, captured without quotes in group 1 (possibly
     * empty), or a run of non-space characters in group 2. An unclosed "abc falls to group 2 and
     * keeps its quote.
     */
    private static final Pattern argPattern =
            Pattern.compile("\"([^\"]*)\"|(\\S+)");

    public GroupsCommand(VCMCPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Every branch returns true, even for usage and error replies, so Bukkit never prints the
     * registered usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(Translations.translate(sender, "only_players"));
            return true;
        }
        Player player = (Player) sender;
        String sub = args.length == 0 ? "" : args[0].toLowerCase();

        // With the setting off, delete is the only subcommand left, and the bare command (empty
        // sub) is refused as well.
        if (!plugin.settingGroups && !"delete".equals(sub)) {
            player.sendMessage(Translations.translate(player, "groups_disabled"));
            return true;
        }

        // The normalized name is the key for membership, invites and ownership. activeGroup is
        // resolved once here and reused by leave and by a delete with no argument.
        String myNorm = PlayerManager.normalizeKey(player.getName());
        Integer activeNum = plugin.getGroupManager().getGroupNumberOf(myNorm);
        GroupManager.Group activeGroup = activeNum == null ? null
                : plugin.getGroupManager().getGroup(activeNum);
        // The empty sub matches neither delete nor list, so the menu is locked too for members of
        // an admin-managed group.
        if (activeGroup != null && activeGroup.adminManaged
                && !"delete".equals(sub) && !"list".equals(sub)) {
            player.sendMessage(Translations.translate(player, "managed_group_locked"));
            return true;
        }

        if (sub.isEmpty()) {
            MenuCommands.openGroupsMenu(plugin, player);
            return true;
        }

        // For example, create "Red Team" pw leaves rest as [Red Team, pw].
        List<String> rest = parseArgs(joinArgs(args, 1));

        if ("create".equals(sub)) {
            if (rest.isEmpty() || rest.size() > 2) {
                player.sendMessage(Translations.translate(player, "java_groups_help_create"));
                return true;
            }
            // Only the name is trimmed, so a quoted blank name is refused. The password is kept as
            // typed and defaults to the empty string.
            String name = rest.get(0).trim();
            if (name.isEmpty()) {
                player.sendMessage(Translations.translate(player, "java_groups_help_create"));
                return true;
            }
            String pass = rest.size() > 1 ? rest.get(1) : "";
            int num = plugin.getGroupManager().createGroup(player.getName(), myNorm, name, pass, true, false,
                    plugin.settingMaxGroupsPerPlayer);
            // createGroup returns the new number or a negative code. -2 reports the per-player cap
            // as {max}, and -1 and -3 get their own messages. Any other value is read back with
            // getGroup for the confirmation.
            if (num == -2) {
                player.sendMessage(Translations.translateWithPlaceholder(player, "group_own_limit_reached",
                        "max", String.valueOf(plugin.settingMaxGroupsPerPlayer)));
            } else if (num == -1) {
                player.sendMessage(Translations.translate(player, "group_limit_reached"));
            } else if (num == -3) {
                player.sendMessage(Translations.translate(player, "managed_group_locked"));
            } else {
                player.sendMessage(Translations.translateWithTwoPlaceholders(player, "group_created",
                        "name", plugin.getGroupManager().getGroup(num).name,
                        "num", String.valueOf(num)));
            }
            return true;
        }

        if ("join".equals(sub)) {
            if (rest.isEmpty() || rest.size() > 2) {
                player.sendMessage(Translations.translate(player, "group_join_usage"));
                return true;
            }
            // Passing false hides admin-managed groups from join, both by id and by name.
            GroupManager.Group g = findGroup(rest.get(0), false);
            if (g == null) {
                player.sendMessage(Translations.translate(player, "group_not_found"));
                return true;
            }
            String pw = rest.size() > 1 ? rest.get(1) : "";
            // Any one test admits the player: no group password, an exact case-sensitive match, an
            // invite for myNorm, or GroupManager's own allowance. An omitted password is "", which
            // passes only when the group has none.
            boolean authorized = g.password.isEmpty()
                    || g.password.equals(pw)
                    || g.invites.contains(myNorm)
                    || plugin.getGroupManager().canJoinWithoutPassword(myNorm, g);
            if (!authorized) {
                player.sendMessage(Translations.translate(player, "wrong_password"));
                return true;
            }
            if (!plugin.getGroupManager().joinGroup(myNorm, player.getName(), g.number, false)) {
                player.sendMessage(Translations.translate(player, "group_no_longer"));
                return true;
            }
            player.sendMessage(Translations.translateWithTwoPlaceholders(player, "joined_group",
                    "name", g.name, "num", String.valueOf(g.number)));
            return true;
        }

        if ("leave".equals(sub)) {
            if (!rest.isEmpty()) {
                player.sendMessage(Translations.translate(player, "java_groups_help_leave"));
                return true;
            }
            if (activeGroup == null) {
                player.sendMessage(Translations.translate(player, "not_in_group"));
                return true;
            }
            plugin.getGroupManager().leaveGroup(myNorm);
            player.sendMessage(Translations.translate(player, "left_group_plain"));
            return true;
        }

        if ("list".equals(sub)) {
            if (!rest.isEmpty()) {
                player.sendMessage(Translations.translate(player, "java_groups_help_list"));
                return true;
            }
            List<GroupManager.Group> list = plugin.getGroupManager().getListedGroups();
            if (list.isEmpty()) {
                player.sendMessage(Translations.translate(player, "groups_empty_command"));
                return true;
            }
            player.sendMessage(Translations.translate(player, "groups_active_title"));
            for (GroupManager.Group g : list) {
                // Number and name go through the placeholders. Then {lock} becomes the short lock
                // text only for a passworded group, and {count} becomes the member count.
                String line = Translations.translateWithTwoPlaceholders(player, "group_list_line",
                        "num", String.valueOf(g.number), "name", g.name)
                        .replace("{lock}", g.password.isEmpty()
                                ? ""
                                : Translations.translate(player, "group_lock_short"))
                        .replace("{count}", String.valueOf(g.members.size()));
                player.sendMessage(line);
            }
            return true;
        }

        if ("delete".equals(sub)) {
            if (rest.size() > 1) {
                player.sendMessage(Translations.translate(player, "group_delete_usage"));
                return true;
            }
            // Operators and vcmc.admin holders may delete any group, including admin-managed ones
            // that findGroup otherwise hides.
            boolean canAdminDelete = player.isOp() || player.hasPermission("vcmc.admin");
            GroupManager.Group target = rest.isEmpty() ? activeGroup : findGroup(rest.get(0), canAdminDelete);
            if (target == null) {
                // A missing target reads as usage when no argument was given (the caller is in no
                // group) and as not found when a name or id failed to resolve.
                player.sendMessage(Translations.translate(player,
                        rest.isEmpty() ? "group_delete_usage" : "group_not_found"));
                return true;
            }
            // Non-admins may delete only a group whose owner key equals their own; membership
            // alone is not enough.
            if (!canAdminDelete && !target.ownerNorm.equals(myNorm)) {
                player.sendMessage(Translations.translate(player, "group_delete_forbidden"));
                return true;
            }
            plugin.getGroupManager().deleteGroup(target.number);
            player.sendMessage(Translations.translateWithTwoPlaceholders(player, "group_deleted",
                    "name", target.name, "num", String.valueOf(target.number)));
            return true;
        }

        player.sendMessage(Translations.translate(player, "groups_usage"));
        return true;
    }

    /** Resolves a {@code #id} or a case-insensitive group name. */
    private GroupManager.Group findGroup(String input, boolean includeAdminManaged) {
        // One leading # is removed, so #12 and 12 both try id 12 first. An existing id that is
        // excluded as admin-managed returns null with no name fallback. An unparsable or unknown
        // id falls to a case-insensitive name match on the unstripped input, first hit in
        // getGroups order.
        String stripped = input == null ? "" : input.replaceFirst("^#", "");
        try {
            GroupManager.Group g = plugin.getGroupManager().getGroup(Integer.parseInt(stripped));
            if (g != null) return includeAdminManaged || !g.adminManaged ? g : null;
        } catch (NumberFormatException ignored) {
            // Match by name below.
        }
        for (GroupManager.Group g : plugin.getGroupManager().getGroups()) {
            if ((includeAdminManaged || !g.adminManaged) && g.name.equalsIgnoreCase(input)) {
                return g;
            }
        }
        return null;
    }

    /**
     * Returns "" when from is at or past the end, as for a bare subcommand.
     */
    private static String joinArgs(String[] parts, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < parts.length; i++) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /**
     * Empty input gives an empty list, and a pair of empty quotes gives one empty token.
     */
    private static List<String> parseArgs(String input) {
        List<String> res = new ArrayList<>();
        Matcher m = argPattern.matcher(input);
        while (m.find()) {
            if (m.group(1) != null) res.add(m.group(1));
            else res.add(m.group(2));
        }
        return res;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        if (args.length == 1) {
            return filterByPrefix(args[0], Arrays.asList("create", "join", "leave", "list", "delete"));
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("join") || args[0].equalsIgnoreCase("delete"))) {
            List<String> tokens = new ArrayList<>();
            // Only delete from an op or vcmc.admin holder offers every group. Otherwise listed
            // groups are offered, each as its number plus its name in a form argPattern reads
            // back.
            boolean adminTabComplete = args[0].equalsIgnoreCase("delete")
                    && (sender.isOp() || sender.hasPermission("vcmc.admin"));
            List<GroupManager.Group> candidates = adminTabComplete
                    ? plugin.getGroupManager().getGroups()
                    : plugin.getGroupManager().getListedGroups();
            for (GroupManager.Group g : candidates) {
                tokens.add(String.valueOf(g.number));
                String quoted = quoteIfNeeded(g.name);
                if (!quoted.isEmpty()) tokens.add(quoted);
            }
            return filterByPrefix(args[1], tokens);
        }
        return Collections.emptyList();
    }

    /**
     * Blank names, or names with a double quote, return "" and are dropped, since argPattern
     * cannot keep a quote inside a quoted token. Names of letters, digits, _, -, . and + stay
     * bare; Red Team becomes "Red Team".
     */
    private static String quoteIfNeeded(String name) {
        if (name == null || name.trim().isEmpty() || name.indexOf('"') >= 0) return "";
        if (name.matches("[0-9A-Za-z_\\-.+]+")) return name;
        return "\"" + name + "\"";
    }

    /**
     * Case-insensitive prefix match that keeps the given order; an empty partial keeps every
     * option.
     */
    private static List<String> filterByPrefix(String partial, List<String> options) {
        List<String> out = new ArrayList<>();
        String p = partial.toLowerCase();
        for (String o : options) {
            if (o.toLowerCase().startsWith(p)) out.add(o);
        }
        return out;
    }
}
