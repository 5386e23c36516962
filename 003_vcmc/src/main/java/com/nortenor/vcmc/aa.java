package com.nortenor.vcmc;

import java.util.Iterator;
import java.util.Locale;

import org.bukkit.entity.Player;

public class aa {
   public static void openAdminMenu(VCMCPlugin plugin, Player player) {
      if (!hasAdminAccess(player)) {
         return;
      }

      if (plugin.getDirectVoiceServer() != null && plugin.getDirectVoiceServer().b(player)) {
         if (plugin.getNativeUiBridge() != null) {
            plugin.getNativeUiBridge().c(player);
            return;
         }
      }

      if (plugin.isGeyserAvailable() && GeyserBridge.isBedrock(player) && GeyserBridge.openAdmin(plugin, player)) {
         return;
      }

      if (plugin.getJavaMenu() != null) {
         plugin.getJavaMenu().a(player);
         return;
      }

      player.sendMessage(C.a(player, "admin_fallback_settings"));
      player.sendMessage(C.a(player, "admin_fallback_values")
         .replace("{icons}", settingLabel(player, plugin.settingShowIcons))
         .replace("{tab}", settingLabel(player, plugin.settingShowTabIcons))
         .replace("{titles}", settingLabel(player, plugin.settingShowTitles))
         .replace("{groups}", settingLabel(player, plugin.settingGroups))
         .replace("{spectators}", settingLabel(player, plugin.settingHearSpectators))
         .replace("{interval}", String.valueOf(plugin.settingCoordInterval)));
      player.sendMessage(C.a(player, "admin_fallback_nametag_speaking").replace("{state}", settingLabel(player, plugin.settingNametagMicOnlyWhileSpeaking)));
   }

   public static void runUiAction(VCMCPlugin plugin, Player player, String action) {
      if (player == null || !player.isOnline() || action == null) {
         return;
      }

      switch (action.trim().toLowerCase(Locale.ROOT)) {
         case "open_menu":
            openPlayerMenu(plugin, player);
            break;
      }
   }

   public static void openPlayerMenu(VCMCPlugin plugin, Player player) {
      if (plugin.getDirectVoiceServer() != null && plugin.getDirectVoiceServer().b(player)) {
         if (plugin.getNativeUiBridge() != null) {
            plugin.getNativeUiBridge().a(player);
            return;
         }
      }

      if (!plugin.isVoiceConnected(player)) {
         player.sendMessage(C.a(player, "not_in_app"));
         return;
      }

      if (plugin.isGeyserAvailable() && GeyserBridge.isBedrock(player) && GeyserBridge.openPlayerMenu(plugin, player)) {
         return;
      }

      if (plugin.getJavaMenu() != null) {
         plugin.getJavaMenu().b(player);
         return;
      }

      player.sendMessage(C.a(player, "player_menu_fallback"));
   }

   public static void openGroupsMenu(VCMCPlugin plugin, Player player) {
      if (!plugin.settingGroups) {
         player.sendMessage(C.a(player, "groups_disabled"));
         return;
      }

      if (plugin.getDirectVoiceServer() != null && plugin.getDirectVoiceServer().b(player)) {
         if (plugin.getNativeUiBridge() != null) {
            plugin.getNativeUiBridge().b(player);
            return;
         }
      }

      if (plugin.isGeyserAvailable() && GeyserBridge.isBedrock(player)) {
         GeyserBridge.openGroups(plugin, player);
         return;
      }

      player.sendMessage(C.a(player, "java_groups_help_title"));
      player.sendMessage(C.a(player, "java_groups_help_create"));
      player.sendMessage(C.a(player, "java_groups_help_join"));
      player.sendMessage(C.a(player, "java_groups_help_leave"));
      player.sendMessage(C.a(player, "java_groups_help_list"));
   }

   public static void applySettings(VCMCPlugin plugin, boolean showIcons, boolean micOnlyWhileSpeaking, boolean showTabIcons, boolean showTitles,
      boolean starterBooks, boolean groups, boolean hearSpectators, boolean spatialAudio, boolean forceGlobalAudio, double sphereRadius,
      double spatialIntensity, boolean forceMonoAudio, int maxGroups, boolean environmentalSfx, boolean waterSounds, boolean lavaSounds,
      boolean dimensionSounds, boolean caveReverb, int coordInterval) {
      boolean spatialChanged = plugin.settingSpatialAudio != spatialAudio;
      plugin.settingShowIcons = showIcons;
      plugin.settingNametagMicOnlyWhileSpeaking = micOnlyWhileSpeaking;
      plugin.settingShowTabIcons = showTabIcons;
      plugin.settingShowTitles = showTitles;
      plugin.settingStarterBooks = starterBooks;
      plugin.settingGroups = groups;
      plugin.settingHearSpectators = hearSpectators;
      plugin.settingSpatialAudio = spatialAudio;
      plugin.settingForceGlobalAudioSettings = forceGlobalAudio;
      plugin.settingGlobalAudioRadius = Math.max(1.0, Math.min(256.0, sphereRadius));
      plugin.settingGlobalSpatialIntensity = Math.max(0.0, Math.min(1.0, spatialIntensity));
      plugin.settingGlobalMonoAudio = forceMonoAudio;
      plugin.settingMaxGroupsPerPlayer = Math.max(1, Math.min(20, maxGroups));
      plugin.settingEnvironmentalSfx = environmentalSfx;
      plugin.settingEnvironmentWater = waterSounds;
      plugin.settingEnvironmentLava = lavaSounds;
      plugin.settingEnvironmentDimensions = dimensionSounds;
      plugin.settingEnvironmentCaves = caveReverb;
      int newCoordInterval = Math.max(4, Math.min(40, coordInterval));
      boolean coordIntervalChanged = newCoordInterval != plugin.settingCoordInterval;
      plugin.settingCoordInterval = newCoordInterval;
      plugin.saveSettings();
      plugin.getPlayerManager().b();
      if (!environmentalSfx && plugin.getSfxManager() != null) {
         plugin.getSfxManager().g();
      }

      if (coordIntervalChanged || spatialChanged) {
         plugin.startCoordTask(plugin.getCurrentRoomId());
      }

      if (plugin.getDirectVoiceServer() != null) {
         plugin.getDirectVoiceServer().d();
         Iterator playerIterator = plugin.getServer().getOnlinePlayers().iterator();

         while (playerIterator.hasNext()) {
            Player online = (Player)playerIterator.next();
            plugin.getDirectVoiceServer().d(online);
         }
      }
   }

   private static String settingLabel(Player player, boolean enabled) {
      return C.a(player, enabled ? "groups_settings_on" : "groups_settings_off");
   }

   public static int createGroup(VCMCPlugin plugin, Player player, String name, String icon, boolean isPublic, boolean autoJoin) {
      return plugin.getGroupManager().createGroup(player.getName(), PlayerManager.d(player.getName()), name, icon, isPublic, autoJoin, plugin.settingMaxGroupsPerPlayer);
   }

   public static void checkManagedGroup(VCMCPlugin plugin, Player player) {
      isManagedGroupUnlocked(plugin, player);
   }

   public static boolean isManagedGroupUnlocked(VCMCPlugin plugin, Player player) {
      if (plugin.getGroupManager().isUnlockedFor(PlayerManager.d(player.getName()))) {
         return true;
      }
      player.sendMessage(C.a(player, "managed_group_locked"));
      return false;
   }

   static boolean hasAdminAccess(Player player) {
      if (!player.isOnline()) {
         return false;
      }
      if (!player.isOp() && !player.hasPermission("vcmc.admin")) {
         player.sendMessage(C.a(player, "admin_only"));
         return false;
      }
      return true;
   }
}
