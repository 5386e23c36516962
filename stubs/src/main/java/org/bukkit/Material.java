// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit;

// The materials the project names, plus AIR and STONE that the stand-in world is made of.
public enum Material {
    AIR, STONE, WATER, LAVA,
    COMPARATOR, OAK_DOOR, CHEST, BARRIER, ENDER_EYE, COMPASS, NOTE_BLOCK, PLAYER_HEAD, BOOK, WRITTEN_BOOK, JUKEBOX, ARROW,
    LIME_DYE, GRAY_DYE, CLOCK, CYAN_STAINED_GLASS_PANE;

    public boolean isSolid() { return this != AIR && this != WATER && this != LAVA; }
}
