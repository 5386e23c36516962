/*
 * Implements the plugin's admin and group-owner chat commands (speech-to-text mode, group
 * settings, group administration, megaphones, sound-effect catalog and per-player effects) and
 * their tab completion. onCommand routes by command name to one handler per command. Each handler
 * checks permission and argument count, then calls into the plugin's group, sound-effect and voice
 * managers. Every reply comes from a translation key through formatMessage. Player targets are
 * resolved through PlayerSelector, and some group commands fall back to a literal offline player
 * name when nothing online matches.
 */
package com.nortenor.vcmc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collection;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Registered as both executor and tab completer, so the command names checked in onCommand and
 * onTabComplete have to stay aligned.
 */
public class AdvancedCommands implements CommandExecutor, TabCompleter
{
   /**
    * Owning plugin; every manager, setting and the online player list are reached through it,
    * never cached here.
    */
   private final VCMCPlugin plugin;

   public AdvancedCommands(VCMCPlugin plugin)
   {
      this.plugin = plugin;
   }

   /**
    * Dispatches on the command's registered name, lowercased, rather than the typed label, so
    * aliases reach the same handler; an unknown name returns false, which makes Bukkit print the
    * command's usage.
    */
   public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
   {
      String name = command.getName().toLowerCase();
      if("groups-settings".equals(name))
         return this.handleGroupsSettings(sender, args);
      if("groups-admin".equals(name))
         return this.handleGroupsAdmin(sender, args);
      if("megaphone".equals(name))
         return this.handleMegaphone(sender, args);
      if("sfx".equals(name))
         return this.handleSfx(sender, args);
      if("sfx-player".equals(name))
         return this.handleSfxPlayer(sender, args);
      if("stt".equals(name))
         return this.handleStt(sender, args);
      return false;
   }

   /**
    * Needs admin rights and exactly one argument, one of the six listed modes, compared
    * case-insensitively.
    */
   private boolean handleStt(CommandSender sender, String[] args)
   {
      if(!this.isAdmin(sender))
         return this.rejectNonAdmin(sender);
      if(args.length != 1)
      {
         sender.sendMessage(Translations.translate(sender, "stt_command_usage"));
         return true;
      }
      String mode = args[0].toLowerCase();
      java.util.List<String> modes = java.util.Arrays.asList("on", "chat", "actionbar", "title", "off", "status");
      if(!modes.contains(mode))
      {
         sender.sendMessage(Translations.translate(sender, "stt_command_usage"));
         return true;
      }
      // "status" only reports; every other mode is stored, saved, and then pushed to connected
      // clients.
      if(!"status".equals(mode))
      {
         this.plugin.setSpeechToTextMode(mode);
         this.plugin.saveSettings();
         // The direct voice server may be absent; when present, the max distance is refreshed
         // before the voice state is resent to each online player, so clients get state that
         // already reflects the new mode.
         if(this.plugin.getDirectVoiceServer() != null)
         {
            this.plugin.getDirectVoiceServer().refreshMaxDistance();
            for(Player player: this.plugin.getServer().getOnlinePlayers())
               this.plugin.getDirectVoiceServer().sendVoiceState(player);
         }
      }
      // Reads the mode back from the plugin field, so the reply shows what was actually stored,
      // uppercased, for example "chat" is shown as "CHAT".
      sender.sendMessage(formatMessage(sender, "status".equals(mode) ? "stt_mode_status" : "stt_mode_changed", "mode", this.plugin.settingSpeechToTextMode.toUpperCase()));
      return true;
   }

   /**
    * Player-only; expects group number, setting name and a toggle, for example "#3 global off".
    */
   private boolean handleGroupsSettings(CommandSender sender, String[] args)
   {
      if(!(sender instanceof Player))
      {
         sender.sendMessage(Translations.translate(sender, "only_players"));
         return true;
      }
      if(args.length != 3)
      {
         sender.sendMessage(Translations.translate(sender, "groups_settings_usage"));
         return true;
      }
      int number;
      try
      {
         // Every '#' is stripped before parsing, so "#3" and "3" both mean group 3; a non-number
         // is reported as a missing group.
         number = Integer.parseInt(args[0].replace("#", ""));
      }
      catch(NumberFormatException ex)
      {
         sender.sendMessage(Translations.translate(sender, "group_not_found"));
         return true;
      }
      GroupManager.Group group = this.plugin.getGroupManager().getGroup(number);
      if(group == null)
      {
         sender.sendMessage(Translations.translate(sender, "group_not_found"));
         return true;
      }
      Player player = (Player)sender;
      // Admins may edit any group; anyone else must be the recorded owner (compared by normalized
      // name) of a group that is not admin-managed.
      if(!this.isAdmin(sender) && (group.adminManaged || !group.ownerNorm.equals(PlayerManager.normalizeKey(player.getName()))))
      {
         sender.sendMessage(Translations.translate(sender, "groups_settings_forbidden"));
         return true;
      }
      Boolean value = parseToggle(args[2]);
      if(value == null)
      {
         sender.sendMessage(Translations.translate(sender, "groups_settings_usage"));
         return true;
      }
      String setting = args[1].toLowerCase();
      boolean before;
      if("global".equals(setting))
      {
         before = group.globalVoice;
         // Turning global off also forces the outside flag off (value && proximityOutside), which
         // keeps the rule that outside needs global; turning global on keeps the earlier outside
         // value.
         this.plugin.getGroupManager().setGroupFlags(number, value.booleanValue(), value.booleanValue() && group.proximityOutside, group.environmentalSfx);
      }
      else if("external".equals(setting))
      {
         // Enabling outside is refused while global is off, the mirror of the rule kept when
         // global is switched.
         if(value.booleanValue() && !group.globalVoice)
         {
            sender.sendMessage(Translations.translate(sender, "group_invalid_outside_without_global"));
            return true;
         }
         before = group.proximityOutside;
         this.plugin.getGroupManager().setGroupFlags(number, group.globalVoice, value.booleanValue(), group.environmentalSfx);
      }
      else if("environmental".equals(setting))
      {
         // Per-group environmental effects can only be enabled while the server-wide setting is
         // on; disabling is always allowed.
         if(value.booleanValue() && !this.plugin.settingEnvironmentalSfx)
         {
            sender.sendMessage(Translations.translate(sender, "groups_settings_environment_disabled"));
            return true;
         }
         before = group.environmentalSfx;
         this.plugin.getGroupManager().setGroupFlags(number, group.globalVoice, group.proximityOutside, value.booleanValue());
      }
      else
      {
         sender.sendMessage(Translations.translate(sender, "groups_settings_usage"));
         return true;
      }
      // The before value is read from the group object captured before setGroupFlags, so the
      // message shows the old and new state side by side.
      sender.sendMessage(formatMessage(sender, "groups_settings_changed", "num", number, "setting", setting, "before", Translations.translate(sender, before ? "groups_settings_on" : "groups_settings_off"), "after", Translations.translate(sender, value.booleanValue() ? "groups_settings_on" : "groups_settings_off")));
      return true;
   }

   /**
    * Sub-actions are create, list, move, leave and delete; anything else, or no argument, prints
    * the general usage.
    */
   private boolean handleGroupsAdmin(CommandSender sender, String[] args)
   {
      if(!this.isAdmin(sender))
         return this.rejectNonAdmin(sender);
      if(args.length == 0)
      {
         sender.sendMessage(Translations.translate(sender, "admin_groups_command_usage"));
         return true;
      }
      String action = args[0].toLowerCase();
      if("create".equals(action))
      {
         if(args.length != 2)
         {
            sender.sendMessage(Translations.translate(sender, "admin_groups_create_usage"));
            return true;
         }
         int number;
         try
         {
            number = Integer.parseInt(args[1].replace("#", ""));
         }
         catch(NumberFormatException ex)
         {
            sender.sendMessage(Translations.translate(sender, "admin_groups_create_usage"));
            return true;
         }
         // Only numbers from 1 to GroupManager.MAX_GROUP_NUMBER are accepted; 0 is refused here
         // even though move treats it specially.
         if(number < 1 || number > GroupManager.MAX_GROUP_NUMBER)
         {
            sender.sendMessage(Translations.translate(sender, "admin_groups_create_usage"));
            return true;
         }
         if(this.plugin.getGroupManager().getGroup(number) != null)
         {
            sender.sendMessage(formatMessage(sender, "admin_group_number_used", "num", number));
            return true;
         }
         // A console sender is recorded as owner under the name "Server".
         String ownerName = (sender instanceof Player) ? sender.getName() : "Server";
         GroupManager.Group created = this.plugin.getGroupManager().createGroup(ownerName, number);
         // A null result from createGroup is reported as the group limit being reached.
         if(created == null)
            sender.sendMessage(Translations.translate(sender, "group_limit_reached"));
         else
            sender.sendMessage(formatMessage(sender, "admin_group_created", "name", created.name, "num", created.number));
         return true;
      }
      if("list".equals(action))
      {
         if(args.length != 1)
         {
            sender.sendMessage(Translations.translate(sender, "admin_groups_list_usage"));
            return true;
         }
         java.util.List<GroupManager.Group> groups = this.plugin.getGroupManager().getGroups();
         if(groups.isEmpty())
         {
            sender.sendMessage(Translations.translate(sender, "admin_groups_list_empty"));
            return true;
         }
         // One line per group, showing member count and whether it is admin-managed or normal.
         for(GroupManager.Group group: groups)
            sender.sendMessage(formatMessage(sender, "admin_groups_list_title", "name", group.name, "num", group.number, "count", group.members.size(), "type", Translations.translate(sender, group.adminManaged ? "admin_groups_list_secret" : "admin_groups_list_normal")));
         return true;
      }
      if("move".equals(action))
      {
         if(args.length != 3)
         {
            sender.sendMessage(Translations.translate(sender, "admin_groups_move_usage"));
            return true;
         }
         int number;
         try
         {
            number = Integer.parseInt(args[1].replace("#", ""));
         }
         catch(NumberFormatException ex)
         {
            sender.sendMessage(Translations.translate(sender, "admin_group_missing"));
            return true;
         }
         // Group #0 means "no group": the matching players are removed from their groups
         if(number == 0)
         {
            // The selector is args[2]; the reply uses the literal "#0" as the group label.
            int removed = this.removeMatchingFromGroup(sender, args[2]);
            if(removed == 0)
               sender.sendMessage(Translations.translate(sender, "no_matching"));
            else
               sender.sendMessage(formatMessage(sender, "admin_groups_move_result", "count", removed, "group", "#0"));
            return true;
         }
         GroupManager.Group group = this.plugin.getGroupManager().getGroup(number);
         if(group == null)
         {
            sender.sendMessage(Translations.translate(sender, "admin_group_missing"));
            return true;
         }
         Collection<Player> targets = this.selectPlayers(sender, args[2]);
         int moved = 0;
         for(Player target: targets)
         {
            String targetNorm = PlayerManager.normalizeKey(target.getName());
            Integer current = this.plugin.getGroupManager().getGroupNumberOf(targetNorm);
            // Players already in the target group are skipped, so they are neither notified nor
            // counted.
            if(current != null && current.intValue() == number)
               continue;
            // Only successful joins are counted and notified; a failed join is silent.
            if(this.plugin.getGroupManager().joinGroup(targetNorm, target.getName(), number, true))
            {
               target.sendMessage(Translations.translateWithTwoPlaceholders(target, "admin_player_added_notice", "group", group.name, "num", String.valueOf(group.number)));
               moved++;
            }
         }
         // No online match: treat the argument as the name of an offline player
         if(targets.isEmpty() && !args[2].startsWith("@"))
         {
            String targetName = args[2].trim();
            String targetNorm = PlayerManager.normalizeKey(targetName);
            Integer current = this.plugin.getGroupManager().getGroupNumberOf(targetNorm);
            // An empty normalized name or a player already in the target group is skipped, so the
            // offline fallback can add at most one to the count.
            if(!targetNorm.isEmpty() && (current == null || current.intValue() != number))
            {
               if(this.plugin.getGroupManager().joinGroup(targetNorm, targetName, number, true))
                  moved++;
            }
         }
         sender.sendMessage(formatMessage(sender, "admin_groups_move_result", "count", moved, "group", group.name + " (#" + group.number + ")"));
         return true;
      }
      if("leave".equals(action))
      {
         if(args.length != 2)
         {
            sender.sendMessage(Translations.translate(sender, "admin_groups_command_usage"));
            return true;
         }
         // No summary on success: removeMatchingFromGroup already sends one line per removed
         // player.
         int removed = this.removeMatchingFromGroup(sender, args[1]);
         if(removed == 0)
            sender.sendMessage(Translations.translate(sender, "no_matching"));
         return true;
      }
      if("delete".equals(action))
      {
         if(args.length != 2)
         {
            sender.sendMessage(Translations.translate(sender, "admin_groups_command_usage"));
            return true;
         }
         // findGroup folds a bad number and an unknown group into the same missing-group reply.
         GroupManager.Group group = this.findGroup(args[1]);
         if(group == null)
         {
            sender.sendMessage(Translations.translate(sender, "admin_group_missing"));
            return true;
         }
         // The success message key depends on whether the deleted group was admin-managed; if
         // deleteGroup returns false, nothing is sent.
         if(this.plugin.getGroupManager().deleteGroup(group.number))
            sender.sendMessage(formatMessage(sender, group.adminManaged ? "admin_group_deleted" : "group_deleted", "name", group.name, "num", String.valueOf(group.number)));
         return true;
      }
      sender.sendMessage(Translations.translate(sender, "admin_groups_command_usage"));
      return true;
   }

   /**
    * Expects a selector and a toggle; a wrong count or an unrecognized toggle returns false so
    * Bukkit shows usage.
    */
   private boolean handleMegaphone(CommandSender sender, String[] args)
   {
      if(!this.isAdmin(sender))
         return this.rejectNonAdmin(sender);
      if(args.length != 2)
         return false;
      Boolean enabled = parseToggle(args[1]);
      if(enabled == null)
         return false;
      // Separate counters let the reply say how many changed, how many were skipped for not being
      // voice-connected, and how many hit the cap.
      int changed = 0;
      int notConnected = 0;
      int limited = 0;
      for(Player player: this.selectPlayers(sender, args[0]))
      {
         String norm = PlayerManager.normalizeKey(player.getName());
         if(enabled.booleanValue())
         {
            // Only enabling needs a live voice connection; disabling works for anyone.
            if(!this.plugin.isVoiceConnected(player))
            {
               notConnected++;
               continue;
            }
            // The cap of 10 only blocks players who are not megaphones yet, so re-enabling an
            // existing one is never refused; the same 10 appears in both replies below.
            if(!this.plugin.isMegaphone(norm) && this.plugin.getMegaphoneCount() >= 10)
            {
               limited++;
               continue;
            }
            if(this.plugin.setMegaphone(player, true))
               changed++;
         }
         else if(this.plugin.setMegaphone(player, false))
            changed++;
      }
      sender.sendMessage(formatMessage(sender, "megaphone_result", "count", changed, "state", Translations.translate(sender, enabled ? "megaphone_enabled_word" : "megaphone_disabled_word"), "active", this.plugin.getMegaphoneCount(), "max", 10));
      if(notConnected > 0)
         sender.sendMessage(formatMessage(sender, "megaphone_not_connected", "count", notConnected));
      if(limited > 0)
         sender.sendMessage(formatMessage(sender, "megaphone_limit", "count", limited, "max", 10));
      return true;
   }

   /**
    * Actions are add, delete and list; list takes no further arguments, delete takes a name, and
    * add takes a name followed by JSON.
    */
   private boolean handleSfx(CommandSender sender, String[] args)
   {
      if(!this.isAdmin(sender))
         return this.rejectNonAdmin(sender);
      if(args.length == 0)
         return false;
      String action = args[0].toLowerCase();
      if(!"add".equals(action) && !"delete".equals(action) && !"list".equals(action))
         return false;
      if("list".equals(action))
      {
         if(args.length != 1)
            return false;
         java.util.List<String> names = this.plugin.getSfxManager().getEffectNames();
         sender.sendMessage(names.isEmpty() ? Translations.translate(sender, "sfx_catalog_empty") : formatMessage(sender, "sfx_catalog_list", "names", String.join(", ", names)));
         return true;
      }
      // Checked before normalizing, so a missing name and a name that normalizes to empty both get
      // the same reply.
      if(args.length < 2)
      {
         sender.sendMessage(Translations.translate(sender, "sfx_name_required"));
         return true;
      }
      String name = NameUtil.normalizeName(args[1]);
      if(name.isEmpty())
      {
         sender.sendMessage(Translations.translate(sender, "sfx_name_required"));
         return true;
      }
      if("delete".equals(action))
      {
         if(args.length != 2)
            return false;
         boolean removed = this.plugin.getSfxManager().removeEffect(name);
         sender.sendMessage(formatMessage(sender, removed ? "sfx_catalog_deleted" : "sfx_catalog_not_custom", "name", name));
         return true;
      }
      // Add needs at least one JSON token after the name.
      if(args.length < 3)
      {
         sender.sendMessage(Translations.translate(sender, "sfx_catalog_add_usage"));
         return true;
      }
      try
      {
         // Bukkit splits the JSON at spaces, so tokens from index 2 on are joined back with single
         // spaces before parsing; malformed text or a non-object (getAsJsonObject throws) lands in
         // the catch below.
         JsonObject json = new JsonParser().parse(joinArgs(args, 2)).getAsJsonObject();
         String saveResult = this.plugin.getSfxManager().setEffect(name, json);
         // setEffect reports a status string: "limit" and "ok" get their own replies, and any
         // other value is treated as invalid JSON.
         if("limit".equals(saveResult))
            sender.sendMessage(formatMessage(sender, "sfx_catalog_limit", "max", 11));
         else if(!"ok".equals(saveResult))
            sender.sendMessage(Translations.translate(sender, "sfx_catalog_json_invalid"));
         else
            sender.sendMessage(formatMessage(sender, "sfx_catalog_saved", "name", name));
      }
      catch(RuntimeException ex)
      {
         sender.sendMessage(Translations.translate(sender, "sfx_catalog_json_invalid"));
      }
      return true;
   }

   /**
    * Actions are set and clear; both take a selector as args[1].
    */
   private boolean handleSfxPlayer(CommandSender sender, String[] args)
   {
      if(!this.isAdmin(sender))
         return this.rejectNonAdmin(sender);
      if(args.length < 2)
         return false;
      String action = args[0].toLowerCase();
      if(!"set".equals(action) && !"clear".equals(action))
         return false;
      if("set".equals(action))
      {
         if(args.length < 3)
         {
            sender.sendMessage(Translations.translate(sender, "sfx_choose_effect"));
            return true;
         }
         // A built-in effect needs exactly three arguments ("set @a cave"), custom needs exactly
         // four ("set @a custom myfx"); the combined condition is false only in those two shapes.
         boolean custom = "custom".equalsIgnoreCase(args[2]);
         java.util.List<String> builtIns = java.util.Arrays.asList("normal", "cave", "water", "echo", "radio", "nether");
         if(!custom && !builtIns.contains(args[2].toLowerCase()))
            return false;
         if((!custom || args.length != 4) && (custom || args.length != 3))
            return false;
      }
      else if(args.length != 2)
         return false;
      // Targets are resolved only after the argument shape is checked, so a bad command never
      // reports no matching players.
      Collection<Player> targets = this.selectPlayers(sender, args[1]);
      if(targets.isEmpty())
      {
         sender.sendMessage(Translations.translate(sender, "no_matching"));
         return true;
      }
      if("set".equals(action))
      {
         String effect = NameUtil.normalizeName(args[2]);
         // For custom, the effect name is replaced by the fourth argument, and that name must
         // exist in the catalog.
         if("custom".equals(effect))
         {
            if(args.length < 4)
            {
               sender.sendMessage(Translations.translate(sender, "sfx_choose_effect"));
               return true;
            }
            effect = NameUtil.normalizeName(args[3]);
         }
         if(!this.plugin.getSfxManager().isValidEffect(effect))
         {
            sender.sendMessage(formatMessage(sender, "sfx_not_found", "name", effect));
            return true;
         }
         // Counts only players whose effect setPlayerEffect reports as changed, keyed by plain
         // player name rather than the normalized key.
         int count = 0;
         for(Player target: targets)
         {
            if(this.plugin.getSfxManager().setPlayerEffect(target.getName(), effect))
               count++;
         }
         sender.sendMessage(formatMessage(sender, "sfx_result", "count", count, "effect", effect));
         return true;
      }
      // The clear path is reached only when the action is clear with exactly two arguments.
      int count = 0;
      for(Player target: targets)
      {
         if(this.plugin.getSfxManager().removePlayerEffect(target.getName()))
            count++;
      }
      sender.sendMessage(formatMessage(sender, "sfx_cleared", "count", count));
      return true;
   }

   /**
    * Returns null both when the text is not a number after stripping '#' and when no group has
    * that number.
    */
   private GroupManager.Group findGroup(String value)
   {
      try
      {
         int number = Integer.parseInt(value.replace("#", ""));
         return this.plugin.getGroupManager().getGroup(number);
      }
      catch(NumberFormatException ex)
      {
         return null;
      }
   }

   /**
    * Single point through which all player selectors are resolved, for both online matching and
    * the offline fallbacks.
    */
   private Collection<Player> selectPlayers(CommandSender sender, String selector)
   {
      return PlayerSelector.select(sender, selector);
   }

   /**
    * Removes each matched online player from whatever group they are in, messaging the sender and
    * the player; returns how many were removed.
    */
   private int removeMatchingFromGroup(CommandSender sender, String selector)
   {
      Collection<Player> players = this.selectPlayers(sender, selector);
      int removed = 0;
      for(Player player: players)
      {
         String norm = PlayerManager.normalizeKey(player.getName());
         Integer groupNumber = this.plugin.getGroupManager().getGroupNumberOf(norm);
         // Players with no group, or whose recorded number no longer resolves to a group, are
         // skipped and not counted.
         GroupManager.Group group = (groupNumber == null) ? null : this.plugin.getGroupManager().getGroup(groupNumber.intValue());
         if(group == null)
            continue;
         this.plugin.getGroupManager().leaveGroup(norm);
         sender.sendMessage(formatMessage(sender, "admin_player_removed", "name", player.getName(), "group", group.name));
         player.sendMessage(Translations.translateWithPlaceholder(player, "admin_player_removed_notice", "group", group.name));
         removed++;
      }
      // No online match: treat the selector as the name of an offline player
      if(players.isEmpty() && !selector.startsWith("@"))
      {
         // Unlike move, the selector is not trimmed before normalizing here.
         String targetNorm = PlayerManager.normalizeKey(selector);
         Integer groupNumber = this.plugin.getGroupManager().getGroupNumberOf(targetNorm);
         GroupManager.Group group = (groupNumber == null) ? null : this.plugin.getGroupManager().getGroup(groupNumber.intValue());
         if(group == null)
            return removed;
         // Prefers the display name stored in the group's memberNames for the reply and falls back
         // to the selector as typed; an offline player gets no notice.
         String targetName = group.memberNames.containsKey(targetNorm) ? group.memberNames.get(targetNorm) : selector;
         this.plugin.getGroupManager().leaveGroup(targetNorm);
         sender.sendMessage(formatMessage(sender, "admin_player_removed", "name", targetName, "group", group.name));
         removed++;
      }
      return removed;
   }

   private boolean isAdmin(CommandSender sender)
   {
      // Server operators count as admins even without the vcmc.admin permission.
      return sender.isOp() || sender.hasPermission("vcmc.admin");
   }

   private boolean rejectNonAdmin(CommandSender sender)
   {
      // Returns true so Bukkit does not print the usage text after the rejection.
      sender.sendMessage(Translations.translate(sender, "admin_only"));
      return true;
   }

   /**
    * Case-insensitive: "ON" and "True" give true, "off" and "false" give false, and anything else
    * gives null, which each caller treats as a usage error.
    */
   private static Boolean parseToggle(String value)
   {
      if("true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value))
         return true;
      if("false".equalsIgnoreCase(value) || "off".equalsIgnoreCase(value))
         return false;
      return null;
   }

   private static String joinArgs(String[] args, int start)
   {
      // Example: args ["add","x","{\"a\":","1}"] with start 2 gives "{\"a\": 1}"; a start past the
      // end gives an empty string.
      StringBuilder builder = new StringBuilder();
      for(int index = start; index < args.length; ++index)
      {
         if(builder.length() > 0)
            builder.append(' ');
         builder.append(args[index]);
      }
      return builder.toString();
   }

   // Replaces each {key} placeholder of the translated message with the value that follows the key
   static String formatMessage(CommandSender sender, String key, Object... keyValues)
   {
      String message = Translations.translate(sender, key);
      // Pairs are read two at a time; a trailing key with no value is ignored, and values go
      // through String.valueOf, so numbers and null are accepted.
      for(int index = 0; index + 1 < keyValues.length; index += 2)
         message = message.replace("{" + keyValues[index] + "}", String.valueOf(keyValues[index + 1]));
      return message;
   }

   public java.util.List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args)
   {
      String name = command.getName().toLowerCase();
      // First-argument completions; groups-settings is not listed here and falls through to its
      // own block below.
      if(args.length == 1)
      {
         if("groups-admin".equals(name))
            return filterByPrefix(args[0], java.util.Arrays.asList("create", "move", "leave", "list", "delete"));
         if("sfx".equals(name))
            return filterByPrefix(args[0], java.util.Arrays.asList("add", "delete", "list"));
         if("sfx-player".equals(name))
            return filterByPrefix(args[0], java.util.Arrays.asList("set", "clear"));
         if("megaphone".equals(name))
            return this.completePlayerNames(args[0]);
         if("stt".equals(name))
            return filterByPrefix(args[0], java.util.Arrays.asList("on", "chat", "actionbar", "title", "off", "status"));
      }
      if("groups-settings".equals(name))
      {
         if(args.length == 1)
            return this.completeGroupNumbers(args[0]);
         if(args.length == 2)
            return filterByPrefix(args[1], java.util.Arrays.asList("global", "external", "environmental"));
         if(args.length == 3)
            return filterByPrefix(args[2], java.util.Arrays.asList("true", "false"));
      }
      // Offers only the numbers from 1 to MAX_GROUP_NUMBER that are not already taken, matching
      // what create will accept.
      if("groups-admin".equals(name) && args.length == 2 && "create".equalsIgnoreCase(args[0]))
      {
         java.util.List<String> listed = new java.util.ArrayList<String>();
         for(int number = 1; number <= GroupManager.MAX_GROUP_NUMBER; ++number)
         {
            if(this.plugin.getGroupManager().getGroup(number) == null)
               listed.add(String.valueOf(number));
         }
         return filterByPrefix(args[1], listed);
      }
      // move and delete complete the numbers of existing groups, since both need a group that
      // exists.
      if("groups-admin".equals(name) && args.length == 2 && ("move".equalsIgnoreCase(args[0]) || "delete".equalsIgnoreCase(args[0])))
         return this.completeGroupNumbers(args[1]);
      if("groups-admin".equals(name) && args.length == 2 && "leave".equalsIgnoreCase(args[0]))
         return this.completePlayerNames(args[1]);
      if("groups-admin".equals(name) && args.length == 3 && "move".equalsIgnoreCase(args[0]))
         return this.completePlayerNames(args[2]);
      if("megaphone".equals(name) && args.length == 2)
         return filterByPrefix(args[1], java.util.Arrays.asList("true", "false"));
      if("sfx".equals(name) && args.length == 2 && "delete".equalsIgnoreCase(args[0]))
         return filterByPrefix(args[1], this.plugin.getSfxManager().getEffectNames());
      if("sfx-player".equals(name) && args.length == 2 && ("set".equalsIgnoreCase(args[0]) || "clear".equalsIgnoreCase(args[0])))
         return this.completePlayerNames(args[1]);
      if("sfx-player".equals(name) && args.length == 3 && "set".equalsIgnoreCase(args[0]))
         return filterByPrefix(args[2], java.util.Arrays.asList("normal", "cave", "water", "echo", "radio", "nether", "custom"));
      if("sfx-player".equals(name) && args.length == 4 && "set".equalsIgnoreCase(args[0]) && "custom".equalsIgnoreCase(args[2]))
         return filterByPrefix(args[3], this.plugin.getSfxManager().getEffectNames());
      // An empty list rather than null, because Bukkit treats null as a request for its default
      // player-name completion.
      return java.util.Collections.emptyList();
   }

   /**
    * Built from the current groups on every call, so a newly created or deleted group shows up
    * right away.
    */
   private java.util.List<String> completeGroupNumbers(String prefix)
   {
      java.util.List<String> options = new java.util.ArrayList<String>();
      for(GroupManager.Group group: this.plugin.getGroupManager().getGroups())
         options.add(String.valueOf(group.number));
      return filterByPrefix(prefix, options);
   }

   private java.util.List<String> completePlayerNames(String prefix)
   {
      return PlayerSelector.complete(prefix);
   }

   /**
    * Case-insensitive prefix match that keeps each option's original case and order; an empty
    * prefix returns every option.
    */
   private static java.util.List<String> filterByPrefix(String prefix, java.util.List<String> options)
   {
      String lower = prefix.toLowerCase();
      java.util.List<String> out = new java.util.ArrayList<String>();
      for(String option: options)
      {
         if(option.toLowerCase().startsWith(lower))
            out.add(option);
      }
      return out;
   }
}
