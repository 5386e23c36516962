/*
 * Drives the chest-inventory menus that Java players get, and supplies helpers the Bedrock and
 * native menu tests import: inventory, lastChat and connect. A test connects players to the relay,
 * dispatches a command, reads the open inventory's slot description, and clicks slots by index
 * with a flag as the second argument. A redrawn inventory can be checked right after a click, but
 * values that travel to the relay or to config.yml are polled or read on the server thread.
 */
package com.nortenor.vcmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import standin.paper.StandInInventory;
import standin.paper.StandInPlayer;

class MenuJavaTest {

    static String inventory(StandInPlayer p) {
        // Joins the slot description lines, or returns an empty string when no inventory is open,
        // so contains() checks fail normally instead of throwing.
        StandInInventory inv = (StandInInventory) p.openInventory();
        return inv == null ? "" : String.join("\n", inv.describe());
    }

    static String lastChat(StandInPlayer p) {
        // The newest chat line, or an empty string for a player with no chat yet.
        return p.chat().isEmpty() ? "" : p.chat().get(p.chat().size() - 1);
    }

    static void connect(TestServer t, StandInPlayer p) {
        // Connecting at the relay is not enough: the wait also requires the plugin to see the
        // voice connection and to hold the player's config under the normalized key, which other
        // tests spell "alice" for Alice.
        t.relay.connect(p.getName());
        t.await(p.getName() + " connected", () -> t.plugin.isVoiceConnected(p)
                && t.plugin.getPlayerConfig(PlayerManager.normalizeKey(p.getName())) != null);
    }

    @Test
    void playerMenuChangesTheAppSettingsAndPeerVolumes() throws Exception {
        try (TestServer t = TestServer.start()) {
            StandInPlayer alice = t.server.join("Alice");
            StandInPlayer carol = t.server.join("Carol");
            t.server.dispatch(alice, "menu");
            // Before connecting, the menu only replies in chat and opens nothing.
            assertTrue(lastChat(alice).contains("not connected"));
            assertNull(alice.openInventory());

            connect(t, alice);
            connect(t, carol);
            t.server.dispatch(alice, "menu");
            assertTrue(inventory(alice).contains("Groups are disabled"));
            // Slot 0 opens My settings; its contents load after the click, so they are awaited.
            alice.click(0, false);
            t.await("my settings", () -> inventory(alice).contains("Audio distance: 15"));
            // One click per key: each click posts asynchronously, in no kept order.
            alice.click(11, false);
            alice.click(15, false);
            alice.click(31, false);
            alice.click(2, true);
            // The inventory redraws at once, from 15 to 16, while the relay copy below is polled
            // until all four changes have arrived.
            assertTrue(inventory(alice).contains("Audio distance: 16"));
            t.await("the settings reach the app", () -> {
                JsonObject c = t.relay.config("Alice");
                return c.has("language") && c.get("audioRadius").getAsInt() == 16 && c.get("monoAudio").getAsBoolean()
                        && "id".equals(c.get("language").getAsString()) && c.get("globalVolume").getAsDouble() == 0.95;
            });

            // An admin-forced distance hides and locks distance and intensity.
            t.server.dispatch(t.server.getConsoleSender(), "force-distance Alice 8");
            // Slot 44 goes back to the main menu, recognised by its comparator item.
            alice.click(44, false);
            t.await("main menu", () -> inventory(alice).contains("COMPARATOR"));
            alice.click(0, false);
            t.await("locked distance", () -> inventory(alice).contains("fixed by an admin: 8"));
            // "13:" missing means slot 13 is empty, and clicking the empty slot must not create a
            // spatialIntensity entry.
            assertFalse(inventory(alice).contains("13:"));
            alice.click(13, false);
            assertFalse(t.plugin.getPlayerConfig("alice").has("spatialIntensity"));

            // User volumes: each click sends the whole peer map.
            t.relay.config("Alice", "peerVolumes", "{\"dave\":0.3}");
            t.await("dave's volume arrives", () -> t.plugin.getPlayerConfig("alice").has("peerVolumes"));
            // Slot 42 opens User volumes; clicking Carol with the flag set lowers her from 100% to
            // 90%, a step of 10 points.
            alice.click(42, false);
            t.await("user volumes", () -> inventory(alice).contains("Carol: 100%"));
            alice.click(0, true);
            assertTrue(inventory(alice).contains("Carol: 90%"));
            t.await("peer volumes reach the app", () -> {
                String pv = t.relay.config("Alice").get("peerVolumes").toString();
                return pv.contains("\"carol\":0.9") && pv.contains("\"dave\":0.3");
            });

            // Groups: the Java groups menu is the command help; the main menu leaves the group.
            t.server.runSync(() -> t.plugin.settingGroups = true);
            t.server.dispatch(alice, "groups");
            // For Java players the groups command prints help text rather than opening a menu.
            assertTrue(lastChat(alice).contains("/groups list"));
            t.server.dispatch(alice, "groups create Team");
            t.server.dispatch(alice, "menu");
            // Once Alice is in a group, slot 2 of the main menu leaves it.
            alice.click(2, false);
            assertNull(t.plugin.getGroupManager().getGroupNumberOf("alice"));
            assertTrue(lastChat(alice).contains("left"));
        }
    }

    @Test
    void adminMenuIsForAdminsAndChangesTheServerSettings() throws Exception {
        try (TestServer t = TestServer.start()) {
            StandInPlayer alice = t.server.join("Alice");
            t.server.dispatch(alice, "admin");
            assertTrue(lastChat(alice).contains("Only admins"));
            assertNull(alice.openInventory());

            t.server.setOp("Alice", true);
            t.server.dispatch(alice, "admin");
            // The admin menu opens only after the op grant; slot 14 is still empty at this point.
            assertTrue(inventory(alice).contains("Groups per player: 0"));
            assertFalse(inventory(alice).contains("14:"));
            alice.click(11, false);
            alice.click(10, false);
            alice.click(14, true);
            alice.click(20, false);
            alice.click(21, false);
            alice.click(29, false);
            alice.click(2, false);
            // The plugin's fields are read on the server thread so that the reads come after the
            // clicks have been handled.
            t.server.runSync(() -> {
                assertTrue(t.plugin.settingGroups);
                assertEquals(1, t.plugin.settingMaxGroupsPerPlayer);
                assertTrue(t.plugin.settingForceGlobalAudioSettings);
                assertEquals(14.0, t.plugin.settingGlobalAudioRadius);
                assertTrue(t.plugin.settingEnvironmentalSfx && !t.plugin.settingEnvironmentWater);
                assertEquals(12, t.plugin.settingCoordInterval);
                assertFalse(t.plugin.settingShowIcons);
            });
            // The changes are also written to config.yml right away, for example coord-interval:
            // 12.
            assertTrue(Files.readString(new File(t.dir, "plugins/VCMC/config.yml").toPath()).contains("coord-interval: 12"));
            // The same slot 11 that enabled groups with a plain click disables them when clicked
            // with the flag set.
            alice.click(11, true);
            t.server.runSync(() -> assertFalse(t.plugin.settingGroups));

            // Rights are checked again on each click.
            t.server.setOp("Alice", false);
            // The menu is still open after the de-op, but the click closes it and changes nothing;
            // showIcons stays false, as the earlier clicks left it.
            alice.click(2, false);
            assertNull(alice.openInventory());
            assertTrue(lastChat(alice).contains("Only admins"));
            t.server.runSync(() -> assertFalse(t.plugin.settingShowIcons));
        }
    }

}
