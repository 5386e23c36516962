/*
 * Drives the Bedrock form menus end to end. Each test gives TestServer a fresh FloodgateStandIn,
 * joins players with the Bedrock flag set, and connects them to the relay through
 * MenuJavaTest.connect. It opens a menu by command and then answers one form at a time, waiting
 * for the text of the next form before sending the next answer. A simple form is answered with a
 * button index; a custom form is answered with pipe-separated values in control order. Results are
 * checked where they land: the relay's copy of the player config, the GroupManager, the plugin's
 * setting fields, or chat.
 */
package com.nortenor.vcmc;

import static com.nortenor.vcmc.MenuJavaTest.connect;
import static com.nortenor.vcmc.MenuJavaTest.lastChat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.geysermc.cumulus.form.Form;
import org.junit.jupiter.api.Test;
import standin.floodgate.FloodgateStandIn;
import standin.paper.StandInPlayer;

class MenuBedrockTest {

    /**
     * Returns the description of the form FloodgateStandIn currently shows the player, or an empty
     * string when there is none, so contains() checks fail normally instead of throwing.
     */
    static String form(FloodgateStandIn fg, String player) {
        Form form = fg.form(player);
        return form == null ? "" : form.describe();
    }

    // The handler runs on the next tick and shows the next form.
    static void answer(TestServer t, FloodgateStandIn fg, String player, String answer, String next) {
        fg.answer(player, answer);
        // The expected text doubles as the wait's label, so a timeout names the form that never
        // appeared.
        t.await(next, () -> form(fg, player).contains(next));
    }

    static void open(TestServer t, FloodgateStandIn fg, StandInPlayer p, String command, String expected) {
        // The command is dispatched and checked at once, with no wait, so the first form must
        // already be showing when dispatch returns; on failure the whole form description is
        // printed.
        t.server.dispatch(p, command);
        assertTrue(form(fg, p.getName()).contains(expected), form(fg, p.getName()));
    }

    @Test
    void bedrockSettingsFormsReachTheApp() throws Exception {
        FloodgateStandIn fg = new FloodgateStandIn();
        try (TestServer t = TestServer.start(fg)) {
            // The true flag makes Bob a Bedrock player who gets forms; Carol joins without it and
            // only needs to be a connected peer.
            StandInPlayer bob = t.server.join("Bob", true);
            StandInPlayer carol = t.server.join("Carol");
            connect(t, bob);
            connect(t, carol);

            // In the main menu, button 0 is My settings; in the form it opens, index 1 is User
            // volumes and button 0 opens the custom settings form with the Language dropdown.
            open(t, fg, bob, "menu", "[0] My settings");
            answer(t, fg, "Bob", "0", "[1] User volumes");
            answer(t, fg, "Bob", "0", "dropdown \"Language\"");
            // Answered without awaiting a form because only the saved values are checked. The
            // checks show percent sliders divided by 100 (150 becomes 1.5, 40 becomes 0.4), the
            // distance kept as is (30), and the final dropdown index resolving to "es".
            fg.answer("Bob", "150|20|30|40|true|false|false|9");
            // The config reaches the relay asynchronously, so it is polled; has("language") keeps
            // the check from reading fields before the first upload arrives.
            t.await("the settings reach the app", () -> {
                JsonObject c = t.relay.config("Bob");
                return c.has("language") && "es".equals(c.get("language").getAsString())
                        && c.get("globalVolume").getAsDouble() == 1.5 && c.get("audioRadius").getAsInt() == 30
                        && c.get("spatialIntensity").getAsDouble() == 0.4 && !c.get("audioToSpeaker").getAsBoolean();
            });

            // The peer volume slider keeps the other peers' volumes.
            t.relay.config("Bob", "peerVolumes", "{\"dave\":0.3}");
            // Waiting until the plugin holds dave's volume makes the Carol change below start from
            // a map that already contains him; the plugin config key is the lower-case "bob".
            t.await("dave's volume arrives", () -> t.plugin.getPlayerConfig("bob").has("peerVolumes"));
            open(t, fg, bob, "menu", "VCMC Menu");
            answer(t, fg, "Bob", "0", "User volumes");
            // Index 1 of the settings form lists peers, Carol first; picking her opens a single
            // slider, and answering 50 returns to the list showing 50%.
            answer(t, fg, "Bob", "1", "[0] Carol");
            answer(t, fg, "Bob", "0", "Volume of Carol");
            answer(t, fg, "Bob", "50", "Carol / §r§750%");
            // Both entries must be present: if only the changed peer were sent, dave's 0.3 would
            // vanish from the relay's map.
            t.await("both peers at the app", () -> {
                String pv = t.relay.config("Bob").get("peerVolumes").toString();
                return pv.contains("\"carol\":0.5") && pv.contains("\"dave\":0.3");
            });

            // The answer is read with the layout the form was built with.
            open(t, fg, bob, "menu", "VCMC Menu");
            answer(t, fg, "Bob", "0", "User volumes");
            answer(t, fg, "Bob", "0", "slider \"Audio distance\"");
            // The setting flips after the form was built but before it is answered, so the plugin
            // parses the answer while the setting is already different from when the form was
            // shown.
            t.server.runSync(() -> t.plugin.settingForceGlobalAudioSettings = true);
            fg.answer("Bob", "100|10|12|50|false|true|true|0");
            // Dropdown index 0 gives "en", and the 12 in slot 2, where Audio distance sat when the
            // form was built, lands in audioRadius.
            t.await("settings after the change", () -> "en".equals(t.relay.config("Bob").get("language").getAsString())
                    && t.relay.config("Bob").get("audioRadius").getAsInt() == 12);
        }
    }

    @Test
    void bedrockGroupFormsCreateInviteJoinLeaveAndDelete() throws Exception {
        FloodgateStandIn fg = new FloodgateStandIn();
        try (TestServer t = TestServer.start(fg)) {
            StandInPlayer bob = t.server.join("Bob", true);
            StandInPlayer dave = t.server.join("Dave", true);
            connect(t, bob);
            connect(t, dave);
            t.server.dispatch(bob, "groups");
            // With groups disabled, the command only answers in chat.
            assertTrue(lastChat(bob).contains("disabled"));
            // Settings fields are changed on the server thread through runSync.
            t.server.runSync(() -> t.plugin.settingGroups = true);
            GroupManager gm = t.plugin.getGroupManager();

            open(t, fg, bob, "groups", "[0] Create group");
            answer(t, fg, "Bob", "0", "input \"Group name\"");
            // Name, password and two toggles create group #1, and the form moves on to the group's
            // page, where index 1 is Invite players.
            answer(t, fg, "Bob", "Bobs|secret|true|false", "[1] Invite players");
            assertEquals(1, gm.getGroupNumberOf("bob"));
            answer(t, fg, "Bob", "1", "[0] Dave");
            // Inviting redraws the list with Dave marked invited and sends him a chat message at
            // once.
            answer(t, fg, "Bob", "0", "Dave (invited)");
            assertTrue(lastChat(dave).contains("Bob invited you"));

            open(t, fg, dave, "groups", "Invitations (1)");
            // Dave's menu shows one invitation at index 2; choosing it opens the group Bobs, and
            // button 0 accepts it.
            answer(t, fg, "Dave", "2", "Bobs");
            answer(t, fg, "Dave", "0", "[0] Accept");
            answer(t, fg, "Dave", "0", "[1] Leave group #1");
            assertEquals(1, gm.getGroupNumberOf("dave"));
            // Button 1 on the group page leaves the group and falls back to the menu that offers
            // Create group.
            answer(t, fg, "Dave", "1", "[0] Create group");
            assertNull(gm.getGroupNumberOf("dave"));

            // Group voice settings: environmental effects stay off while the server has them off.
            open(t, fg, bob, "groups", "[2] Manage group");
            answer(t, fg, "Bob", "2", "[0] Group voice settings");
            answer(t, fg, "Bob", "0", "toggle \"Environmental sound effects\" = false");
            // Every toggle is answered true, yet the assertion below expects environmental effects
            // to stay off while outside proximity is saved.
            answer(t, fg, "Bob", "true|true|true", "[1] Delete group");
            assertTrue(lastChat(bob).contains("Group settings saved"));
            assertTrue(gm.getGroup(1).proximityOutside && !gm.getGroup(1).environmentalSfx);
            // Index 1 on the manage page asks for confirmation, and button 0 confirms and deletes
            // group 1.
            answer(t, fg, "Bob", "1", "Delete Bobs (#1)?");
            answer(t, fg, "Bob", "0", "[0] Create group");
            assertNull(gm.getGroup(1));
        }
    }

    @Test
    void bedrockAdminFormsAndCommandFilter() throws Exception {
        FloodgateStandIn fg = new FloodgateStandIn();
        try (TestServer t = TestServer.start(fg)) {
            StandInPlayer bob = t.server.join("Bob", true);
            StandInPlayer dave = t.server.join("Dave", true);
            t.server.setOp("Bob", true);
            // Only ops get the admin menu; index 1 of it is Admin groups.
            open(t, fg, bob, "admin", "[1] Admin groups");
            // Button 0 opens the server settings form, whose last control before force-global is
            // on is Update interval at index 10.
            answer(t, fg, "Bob", "0", "[10] slider \"Update interval (ticks)\"");
            // Turning force-global on reopens the form with its three controls.
            answer(t, fg, "Bob", "false||||||||true||16", "[9] slider \"Server audio distance\"");
            // Slots 9 to 11 are the three controls that appeared: radius 20, intensity 50 (saved
            // as 0.5) and mono true. The other slots are empty, and the assertions show that the
            // update interval of 16 from the earlier answer stays in place.
            fg.answer("Bob", "|||||||||20|50|true||");
            // Saving happens after the answer is handled, so the test waits for the radius and
            // then reads the remaining fields on the server thread.
            t.await("the global settings", () -> t.plugin.settingGlobalAudioRadius == 20.0);
            t.server.runSync(() -> {
                assertEquals(16, t.plugin.settingCoordInterval);
                assertEquals(0.5, t.plugin.settingGlobalSpatialIntensity);
                assertTrue(t.plugin.settingForceGlobalAudioSettings && t.plugin.settingGlobalMonoAudio && !t.plugin.settingShowIcons);
            });
            assertTrue(lastChat(bob).contains("saved"));

            open(t, fg, bob, "admin", "VCMC server settings");
            // Admin groups, then Create admin group, then a number input; answering 7 creates
            // group 7 and opens its page.
            answer(t, fg, "Bob", "1", "[0] Create admin group");
            answer(t, fg, "Bob", "0", "Group number");
            answer(t, fg, "Bob", "7", "[0] Add players");
            // The player list shows Dave at index 2; picking him adds him straight to group 7 and
            // returns to the add page.
            answer(t, fg, "Bob", "0", "[2] Dave");
            answer(t, fg, "Bob", "2", "Add by gamertag");
            assertEquals(7, t.plugin.getGroupManager().getGroupNumberOf("dave"));
            assertTrue(lastChat(dave).contains("An admin added you"));
            // Index 4 on the group page is Delete; confirming with 0 removes group 7 and returns
            // to the admin group list.
            answer(t, fg, "Bob", "2", "[4] Delete group");
            answer(t, fg, "Bob", "4", "Delete");
            answer(t, fg, "Bob", "0", "Create admin group");
            assertNull(t.plugin.getGroupManager().getGroup(7));

            // Format codes typed on Bedrock are removed from VCMC commands only.
            t.server.runSync(() -> t.plugin.settingGroups = true);
            // Both Bedrock players' passwords lose their colour and format codes and come out as
            // "pw".
            t.server.dispatch(bob, "groups create Red §ap§lw");
            t.server.dispatch(dave, "groups create Blue §ap§lw");
            assertEquals("pw", t.plugin.getGroupManager().getGroup(1).password);
            assertEquals("pw", t.plugin.getGroupManager().getGroup(2).password);
            // Alice joins without the Bedrock flag, so her password keeps the codes unchanged.
            t.server.dispatch(t.server.join("Alice"), "groups create Green §ap§lw");
            assertEquals("§ap§lw", t.plugin.getGroupManager().getGroup(3).password);
            // A namespaced, upper-case VCMC label is still treated as a VCMC command and stripped,
            // while /say passes through untouched.
            for (String[] c : new String[][] {{"/vcmc:GROUPS join §e2", "/vcmc:GROUPS join 2"}, {"/say §ahi", "/say §ahi"}}) {
                PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(bob, c[0]);
                new BedrockCommandFilter(t.plugin).onCommand(event);
                assertEquals(c[1], event.getMessage());
            }
        }
    }

    @Test
    void arabicTextIsReorderedForBedrockArabicPlayers() throws Exception {
        FloodgateStandIn fg = new FloodgateStandIn();
        try (TestServer t = TestServer.start(fg)) {
            // Both players use the ar_sa locale, but only Rami is Bedrock.
            StandInPlayer rami = t.server.join("Rami", true, "ar_sa");
            StandInPlayer java = t.server.join("Omar", false, "ar_sa");
            connect(t, rami);
            // The Bedrock form body holds the Arabic text already reordered into visual order,
            // while the Java player gets the same key in logical order from Translations.
            open(t, fg, rami, "menu", "SimpleForm \"VCMC Menu§2\"\n  ةيتوصلا ةشدردلا ةمئاق\n");
            assertEquals("قائمة الدردشة الصوتية", Translations.translate(java, "menu_body"));
            // Each line in visual order; colours stay on their words; brackets turn round in right-to-left text.
            assertEquals("VCMC: لصتم تنأ\nبعال 12 ددع", ArabicText.reorder("VCMC: أنت متصل\nعدد 12 لاعب"));
            assertEquals("§cكب§a ابحرم", ArabicText.reorder("§aمرحبا §cبك"));
            assertEquals("[x] (صن)", ArabicText.reorder("(نص) [x]"));
        }
    }
}
