package com.nortenor.vcmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import standin.paper.StandInPlayer;
import standin.paper.StandInServer;

/**
 * Drives player groups three ways: through the commands, through the heartbeat and routes the
 * relay sees, and directly through GroupManager, including a save and reload across a restart.
 */
class GroupsTest {

    // Runs the command as the player; the player is told the text meanwhile.
    static void expect(TestServer t, StandInPlayer p, String command, String text) {
        expect(t.server, p, command, text);
    }

    /**
     * Only chat added by this one command is checked. Lines are joined with a newline, so one
     * expected text can span several answer lines, as the admin list check does.
     */
    static void expect(StandInServer s, StandInPlayer p, String command, String text) {
        int before = p.chat().size();
        s.dispatch(p, command);
        String got = String.join("\n", p.chat().subList(before, p.chat().size()));
        assertTrue(got.contains(text), "/" + command + " answered [" + got + "], expected [" + text + "]");
    }

    /**
     * A missing heartbeat or a missing entry for the key gives an empty object, so the callers
     * inside await can call toString or has on it without a null check.
     */
    static JsonObject meta(JsonObject beat, String key) {
        return beat != null && beat.getAsJsonObject("meta").has(key) ? beat.getAsJsonObject("meta").getAsJsonObject(key) : new JsonObject();
    }

    @Test
    void playerGroupsThroughTheCommandReachTheHeartbeatAndRoutes() throws Exception {
        try (TestServer t = TestServer.start()) {
            StandInPlayer bob = t.server.join("Bob");
            StandInPlayer carol = t.server.join("Carol");
            // settingGroups is still off at this point, so every group command only answers that
            // groups are disabled.
            expect(t, bob, "groups create Team", "disabled");
            t.server.runSync(() -> t.plugin.settingGroups = true);

            // Quotes keep the spaces, so the name is Secret Club and the password is "p w". The
            // first group takes number 1.
            expect(t, bob, "groups create \"Secret Club\" \"p w\"", "Group Secret Club (#1) created.");
            // The owner already has one group, so a second create is refused.
            expect(t, bob, "groups create Other", "own at most 1 group");
            expect(t, carol, "groups list", "#1 Secret Club [locked] (1 members)");
            expect(t, carol, "groups join 1", "Wrong password.");
            // The name is matched regardless of case.
            expect(t, carol, "groups join \"secret club\" \"p w\"", "You joined group Secret Club (#1).");
            expect(t, carol, "groups delete 1", "only delete your own");
            expect(t, carol, "groups-settings 1 external on", "only change your own");
            expect(t, bob, "groups-settings 1 global off", "global changed from ON to OFF");
            // External is refused while global voice is off. Steps 51 to 54 must stay in this
            // order.
            expect(t, bob, "groups-settings 1 external on", "outside proximity when global voice is on");
            expect(t, bob, "groups-settings 1 global on", "from OFF to ON");
            expect(t, bob, "groups-settings 1 external on", "external changed from OFF to ON");
            expect(t, bob, "groups-settings 1 outside on", "<global|external|environmental>");
            // The server's environmental effects are never switched on in this test, so the group
            // flag is refused.
            expect(t, bob, "groups-settings 1 environmental on", "effects are disabled");

            String room = t.plugin.getCurrentRoomId();
            t.relay.connect("Bob");
            t.relay.connect("Carol");
            // Carol is placed 900 blocks away, so any route from Carol to Bob has to come from the
            // group flags set above.
            t.server.runSync(() -> carol.teleport(new Location(carol.getWorld(), 900, 70, 0)));
            t.await("group numbers in the heartbeat, a route across 900 blocks", () -> {
                JsonObject beat = t.relay.lastHeartbeat(room);
                JsonObject answer = t.relay.lastAnswer(room);
                // The meta entries are compared as exact JSON text, so any extra field in a
                // player's entry fails this check.
                return answer != null && meta(beat, "bob").toString().equals("{\"group\":1}") && meta(beat, "carol").toString().equals("{\"group\":1}")
                        && beat.get("roomSettings").toString().contains("\"globalVoiceGroups\":[1],\"outsideProximityGroups\":[1]")
                        && answer.get("voiceRoutes").toString().contains("\"radius\":48.0,\"hears\":[\"carol\"]");
            });

            expect(t, carol, "groups leave", "You left your group.");
            expect(t, carol, "groups leave", "You are not in a group.");
            t.await("no group in Carol's heartbeat entry", () -> !meta(t.relay.lastHeartbeat(room), "carol").has("group"));
            expect(t, bob, "groups leave", "You left your group.");
            // The last member leaving removes the group, and its number 1 is then free to be used
            // again.
            expect(t, carol, "groups list", "no active groups");
            expect(t, carol, "groups create Mine", "Group Mine (#1) created.");
            expect(t, carol, "groups delete", "Group Mine (#1) deleted.");
        }
    }

    @Test
    void adminGroupsHoldTheirMembersAndSurviveARestart() throws Exception {
        // This is the plugin's class location. A second server loads it again from there to play
        // the restart.
        File classes = new File(VCMCPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Declared outside the try so the finally block can stop it even when an assertion fails.
        StandInServer second = null;
        try (TestServer t = TestServer.start()) {
            t.server.setOp("Alice", true);
            StandInPlayer alice = t.server.join("Alice");
            StandInPlayer bob = t.server.join("Bob");
            t.server.runSync(() -> t.plugin.settingGroups = true);
            expect(t, bob, "groups-admin create 7", "Only admins");
            // Group number 0 is rejected with the usage text, while the next line shows that a
            // leading # is accepted.
            expect(t, alice, "groups-admin create 0", "Usage: /groups-admin create <number>");
            expect(t, alice, "groups-admin create #7", "Admin group Group 7 (#7) created.");
            expect(t, alice, "groups-admin create 7", "Group number 7 is already in use.");
            expect(t, alice, "groups-admin move 9 Bob", "does not exist");
            expect(t, alice, "groups-admin move 7 Bob", "1 player(s) moved to group Group 7 (#7).");
            assertTrue(bob.chat().contains("An admin added you to group Group 7 (#7)."));
            expect(t, bob, "groups leave", "you cannot leave it");
            // Admin groups are left out of the player-facing list.
            expect(t, bob, "groups list", "no active groups");
            // This is the same leave path the menus use, and it refuses to take a player out of an
            // admin group.
            assertFalse(t.plugin.getGroupManager().leaveUnlessAdminManaged("bob"), "the menus' leave is refused");
            assertEquals(7, t.plugin.getGroupManager().getGroupNumberOf("bob"));
            // Dave has never joined the server, yet he can still be moved. He is stored under the
            // key "dave" with the name as typed.
            expect(t, alice, "groups-admin move 7 Dave", "1 player(s) moved");
            expect(t, alice, "groups create Open", "Group Open (#1) created.");
            expect(t, alice, "groups-settings 1 external on", "external changed from OFF to ON");
            // Both kinds of group are listed in number order, one per line.
            expect(t, alice, "groups-admin list", "#1 Open (1 members, normal)\n#7 Group 7 (2 members, admin)");
            // The stopped server must have written the groups to t.dir, because the second server
            // reads them from there.
            t.server.stop();

            second = new StandInServer(t.dir);
            VCMCPlugin plugin = (VCMCPlugin) second.loadPlugin(classes);
            second.start();
            GroupManager.Group open = plugin.getGroupManager().getGroup(1), admin = plugin.getGroupManager().getGroup(7);
            assertTrue(!open.adminManaged && open.proximityOutside && open.ownerNorm.equals("alice"));
            assertTrue(admin.adminManaged && "Dave".equals(admin.memberNames.get("dave")));
            assertEquals(7, plugin.getGroupManager().getGroupNumberOf("bob"));
            StandInPlayer admin2 = second.join("Alice");
            StandInPlayer bob2 = second.join("Bob");
            second.setOp("Alice", true);
            // The new plugin instance starts with its own setting, so groups are switched on
            // again.
            second.runSync(() -> plugin.settingGroups = true);
            expect(second, bob2, "groups leave", "you cannot leave it.");
            expect(second, admin2, "groups-admin leave Bob", "Bob was removed from group Group 7.");
            assertTrue(bob2.chat().contains("An admin removed you from group Group 7."));
            expect(second, admin2, "groups-admin leave Dave", "Dave was removed from group Group 7.");
            expect(second, admin2, "groups-admin leave Nobody", "No matching players.");
            expect(second, admin2, "groups-admin delete 7", "Admin group Group 7 (#7) deleted.");
            // Once no admin group holds Bob, this leave no longer refuses.
            assertTrue(plugin.getGroupManager().leaveUnlessAdminManaged("bob"));
        } finally {
            if (second != null) second.stop();
        }
    }

    @Test
    void groupRulesOfTheManager() throws Exception {
        try (TestServer t = TestServer.start()) {
            GroupManager gm = t.plugin.getGroupManager();
            // Colour codes are stripped, the tab and the double space each become one space, and
            // the name is cut to 24 characters: "Red Team with a name tha".
            int mine = gm.createGroup("Ann", "ann", "§cRed\tTeam  with a name that is far too long", "pw", true, true, 1);
            GroupManager.Group g = gm.getGroup(mine);
            assertEquals("Red Team with a name tha", g.name);
            assertEquals("invited", gm.invite("ann", "ben", "Ben"));
            // Inviting the same player twice reports already_invited instead of a second
            // invitation.
            assertEquals("already_invited", gm.invite("ann", "ben", "Ben"));
            assertFalse("invited".equals(gm.invite("ben", "cid", "Cid")), "only the owner invites");
            // Only an invitation lets a player skip the password. Cid has none.
            assertTrue(gm.canJoinWithoutPassword("ben", g) && !gm.canJoinWithoutPassword("cid", g));
            gm.declineInvitation("ben", mine);
            assertFalse(gm.canJoinWithoutPassword("ben", g));
            // joinGroup does not ask for the password here. Ben joins even after his invitation is
            // gone.
            assertTrue(gm.joinGroup("ben", "Ben", mine, false));

            // This overload makes an admin group with a chosen number and returns the group
            // itself.
            GroupManager.Group held = gm.createGroup("Server", 200);
            assertFalse(gm.joinGroup("cid", "Cid", 200, false), "admin groups are joined only by force");
            assertTrue(gm.joinGroup("cid", "Cid", 200, true));
            // A member of an admin group cannot move to another group unless forced.
            assertFalse(gm.joinGroup("cid", "Cid", mine, false), "nor left without it");
            // -3 means the creator is held in an admin group.
            assertEquals(-3, gm.createGroup("Cid", "cid", "Escape", "", true, false, 5));
            assertFalse(gm.removeMember(mine, "cid"));
            assertTrue(gm.removeMember(200, "cid"));
            assertTrue(held.members.isEmpty() && gm.getGroup(200) != null, "an empty admin group stays");

            // Outside proximity was requested but ends up off, because global voice is off at the
            // same time.
            gm.setGroupFlags(mine, false, true, true);
            assertTrue(!g.globalVoice && !g.proximityOutside && g.environmentalSfx);
            assertEquals(List.of(200), gm.globalVoiceGroups());
            // A name that is empty once its codes are stripped is refused with null.
            assertNull(gm.renameGroup(mine, "§a"));
            assertTrue(gm.leaveGroup("B-e_n"), "a raw name is normalised");
            assertTrue(gm.leaveGroup("ann") && gm.getGroup(mine) == null, "the last member leaving ends a player group");

            // This fills every number from 1 to 255. Numbers already in use stay as they are, so
            // no number is left free.
            for (int n = 1; n <= 255; n++) gm.createGroup("Server", n);
            // -1 means no group number is free.
            assertEquals(-1, gm.createGroup("Dan", "dan", "Full", "", true, false, 1));
            assertTrue(gm.deleteGroup(200) && !gm.deleteGroup(200));
            // With all other numbers taken, the freed 200 is the only one left.
            assertEquals(200, gm.nextGroupNumber());

            // A malformed group in the saved file is skipped; the groups after it still load.
            Files.writeString(new File(t.plugin.getDataFolder(), "groups.json").toPath(), "{\"groups\":["
                    + "{\"number\":1,\"members\":{\"ann\":\"Ann\"}},{\"members\":{\"ben\":\"Ben\"}},"
                    + "{\"number\":3,\"members\":{\"cid\":\"Cid\",\"dan\":{}}},{\"number\":4,\"members\":{\"eve\":\"Eve\"}}]}");
            gm.load();
            // Group 2 has no number and group 3 has a member whose value is not a name, so both
            // are skipped.
            assertTrue(gm.getGroup(1) != null && gm.getGroup(3) == null && gm.getGroup(4) != null);
            assertNull(gm.getGroupNumberOf("cid"), "a half-read group leaves no member behind");
        }
    }
}
