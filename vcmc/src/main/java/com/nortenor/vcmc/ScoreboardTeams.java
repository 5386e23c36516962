/*
 * Keeps a player's nametag prefix on each given scoreboard through two teams the caller names.
 * idTeam carries the prefix, while nameTeam is only ever emptied in this class. updateEntry writes
 * the prefix, or clears both teams when the tag is empty; entryDiffers reports whether updateEntry
 * would change anything; clearEntry removes the entry from both teams. A player already in any
 * other team is left alone, and one of these teams is unregistered once it loses its last entry.
 */
package com.nortenor.vcmc;

import java.util.Set;

import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/** The nametag prefix of a player, kept as a team of its own ("vi…"), on every scoreboard in use. */
final class ScoreboardTeams {

    private ScoreboardTeams() {}

    static void updateEntry(Set<Scoreboard> scoreboards, String entry, String idTeam, String nameTeam, String nameTag) {
        for (Scoreboard scoreboard : scoreboards) {
            // if another plugin has the player in their team leave them alone
            Team existing = scoreboard.getEntryTeam(entry);
            if (existing != null && !isOwnTeam(existing, idTeam, nameTeam)) continue;
            if (nameTag.isEmpty()) {
                clearOtherTeams(scoreboard, entry, idTeam, nameTeam, "");
            } else {
                // remove player from our other teams
                clearOtherTeams(scoreboard, entry, idTeam, nameTeam, idTeam);

                Team team = scoreboard.getTeam(idTeam);
                if (team == null) team = scoreboard.registerNewTeam(idTeam);
                team.addEntry(entry);
                // The prefix ends in a space so it stands apart from the player's name.
                team.setPrefix(nameTag + " ");
            }
        }
    }

    static void clearEntry(Set<Scoreboard> scoreboards, String entry, String idTeam, String nameTeam) {
        for (Scoreboard scoreboard : scoreboards) clearOtherTeams(scoreboard, entry, idTeam, nameTeam, "");
    }

    /**
     * True means updateEntry would change something. For tag "A", an entry in nameTeam, in no
     * team, or in idTeam with a prefix other than "A " returns true. An entry in a foreign team is
     * skipped.
     */
    static boolean entryDiffers(Set<Scoreboard> scoreboards, String entry, String idTeam, String nameTeam, String nameTag) {
        for (Scoreboard scoreboard : scoreboards) {
            Team existing = scoreboard.getEntryTeam(entry);

            // check if the player is overridden or changed icon
            if (nameTag.isEmpty()) {
                if (existing != null && isOwnTeam(existing, idTeam, nameTeam)) return true;
            } else if (existing == null || isOwnTeam(existing, idTeam, nameTeam)) {
                if (existing == null || !existing.getName().equals(idTeam)) return true;
                if (!existing.hasEntry(entry)) return true;
                if (!(nameTag + " ").equals(existing.getPrefix())) return true;
            }
        }
        return false;
    }

    private static void clearOtherTeams(Scoreboard scoreboard, String entry, String idTeam, String nameTeam, String keepTeamName) {
        String[] names = { idTeam, nameTeam };
        for (String name : names) {
            Team team = scoreboard.getTeam(name);
            // keepTeamName spares that one team, which lets updateEntry clear nameTeam while
            // leaving the entry in idTeam.
            if (team != null && !team.getName().equals(keepTeamName)
                    && team.hasEntry(entry)) {
                team.removeEntry(entry);
                if (team.getEntries().isEmpty()) team.unregister();
            }
        }
    }

    private static boolean isOwnTeam(Team team, String idTeam, String nameTeam) {
        if (team == null) return false;
        String name = team.getName();
        return name.equals(idTeam) || name.equals(nameTeam);
    }
}
