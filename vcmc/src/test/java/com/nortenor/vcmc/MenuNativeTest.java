/*
 * Exercises the JSON screen protocol for clients that register VCMC's plug-in channels. A client
 * joins with vcmc:ui_screen, vcmc:session and vcmc:state registered and sends vcmc:hello; the
 * plugin then sends screens as UTF-8 JSON on vcmc:ui_screen. The client sends requests on
 * vcmc:ui_open and vcmc:ui_action, each carrying version 1, a screen id and an action with values.
 * The helpers return the screen that answers a request, or null, by comparing message counts
 * before and after sending. Screen ids may carry a number after a colon, such as the page in
 * search_groups:0 or the group in password:1.
 */
package com.nortenor.vcmc;

import static com.nortenor.vcmc.MenuJavaTest.lastChat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.jupiter.api.Test;
import standin.paper.StandInPlayer;

class MenuNativeTest {

    // A native client registers its channels and says hello (protocol 3).
    static StandInPlayer nativeClient(TestServer t, String name) {
        // Joins with no locale and the three channels the plugin sends on registered.
        StandInPlayer p = t.server.join(name, false, null, "vcmc:ui_screen", "vcmc:session", "vcmc:state");
        p.sendToServer("vcmc:hello", new byte[] {3});
        return p;
    }

    static JsonObject screen(StandInPlayer p) {
        // Parses the newest screen; a player that has never been sent one makes get throw an
        // IndexOutOfBoundsException.
        List<byte[]> sent = p.pluginMessages("vcmc:ui_screen");
        return JsonParser.parseString(new String(sent.get(sent.size() - 1), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    // The screen the plug-in answers with, or null.
    static JsonObject send(StandInPlayer p, String channel, String json) {
        // The count is compared right after sending, so a screen is seen only if the plugin
        // answers while handling the message.
        int before = p.pluginMessages("vcmc:ui_screen").size();
        p.sendToServer(channel, json.getBytes(StandardCharsets.UTF_8));
        return p.pluginMessages("vcmc:ui_screen").size() > before ? screen(p) : null;
    }

    static JsonObject act(StandInPlayer p, String screen, String action, String values) {
        // The JSON is built by concatenation, so screen and action must contain no quotes; values
        // must already be a JSON object.
        return send(p, "vcmc:ui_action", "{\"version\":1,\"screen\":\"" + screen + "\",\"action\":\"" + action
                + "\",\"values\":" + values + "}");
    }

    static JsonObject act(StandInPlayer p, String screen, String action) {
        return act(p, screen, action, "{}");
    }

    static JsonObject open(StandInPlayer p, String screen) {
        return send(p, "vcmc:ui_open", "{\"version\":1,\"screen\":\"" + screen + "\"}");
    }

    static String id(JsonObject screen) {
        // Null-tolerant, so a refused request can be checked with assertNull(id(...)) or compared
        // directly.
        return screen == null ? null : screen.get("id").getAsString();
    }

    @Test
    void nativeClientMenusAndGroups() throws Exception {
        try (TestServer t = TestServer.start()) {
            StandInPlayer nat = nativeClient(t, "Nat");
            t.server.dispatch(nat, "menu");
            JsonObject main = screen(nat);
            assertEquals("main", id(main));
            assertEquals("vcmc.game", main.get("contract").getAsString());
            // The main screen carries no groups entry while groups are disabled.
            assertFalse(main.toString().contains("\"groups\""), "groups are off");
            assertEquals("my_settings", id(act(nat, "main", "settings")));

            // Only version 1 of the contract is answered.
            assertNull(send(nat, "vcmc:ui_open", "{\"version\":2}"));
            assertNull(send(nat, "vcmc:ui_open", "{\"version\":1,\"contract\":\"other\",\"contractVersion\":1}"));
            assertEquals("main", id(send(nat, "vcmc:ui_open", "{\"version\":1,\"contract\":\"vcmc.game\",\"contractVersion\":1}")));

            // Groups are refused while disabled, whatever screen the client claims to answer.
            assertEquals("main", id(act(nat, "create_group", "submit", "{\"name\":\"X\"}")));
            assertTrue(lastChat(nat).contains("disabled"));
            t.server.runSync(() -> t.plugin.settingGroups = true);
            t.server.dispatch(nat, "groups");
            assertEquals("groups", id(screen(nat)));
            assertEquals("create_group", id(act(nat, "groups", "create")));
            // Both toggles are sent true, but environmental effects are stored off because the
            // server has them off.
            JsonObject groups = act(nat, "create_group", "submit",
                    "{\"name\":\"Natties\",\"password\":\"pw\",\"globalVoice\":true,\"environmentalSfx\":true}");
            assertEquals("groups", id(groups));
            GroupManager gm = t.plugin.getGroupManager();
            assertEquals(1, gm.getGroupNumberOf("nat"));
            assertFalse(gm.getGroup(1).environmentalSfx, "environmental effects are off on the server");
            assertTrue(lastChat(nat).contains("Group Natties (#1) created."));

            // Members carry the player's head: the skin URL of the profile.
            nat.setSkin(new URL("http://127.0.0.1/skins/nat.png"));
            JsonObject members = act(nat, "groups", "members", "{}");
            // The first members button is the player's own entry: a noop action plus the skin URL
            // set just above, and a noop action on group_members answers with the same screen.
            JsonObject me = members.getAsJsonArray("buttons").get(0).getAsJsonObject();
            assertEquals("noop", me.get("action").getAsString());
            assertEquals("http://127.0.0.1/skins/nat.png", me.get("skinUrl").getAsString());
            assertEquals("group_members", id(act(nat, "group_members", "noop")));

            // Another client finds the group, needs the password, joins and leaves.
            StandInPlayer nia = nativeClient(t, "Nia");
            // Nia opens the groups screen directly over vcmc:ui_open, without a command.
            assertEquals("groups", id(open(nia, "groups")));
            assertEquals("search_groups:0", id(act(nia, "groups", "search")));
            assertEquals("password:1", id(act(nia, "search_groups:0", "join:1")));
            // A wrong password leaves Nia on the same password screen with a chat notice.
            assertEquals("password:1", id(act(nia, "password:1", "submit", "{\"password\":\"nope\"}")));
            assertTrue(lastChat(nia).contains("Wrong password"));
            // " pw " is accepted, so the password is compared with surrounding spaces removed.
            assertEquals("groups", id(act(nia, "password:1", "submit", "{\"password\":\" pw \"}")));
            assertEquals(1, gm.getGroupNumberOf("nia"));
            // After leaving, the groups screen offers create again.
            assertTrue(act(nia, "groups", "leave", "{}").toString().contains("\"create\""));
            assertNull(gm.getGroupNumberOf("nia"));

            // Nat acts on manage_group without having opened it, and the reply is the settings
            // screen for group 1.
            assertEquals("group_settings:1", id(act(nat, "manage_group", "voice")));
            assertEquals("manage_group", id(act(nat, "group_settings:1", "submit",
                    "{\"globalVoice\":true,\"outsideProximity\":true}")));
            assertTrue(gm.getGroup(1).proximityOutside);
            // Confirming delete_group:1 deletes at once and returns to the groups screen.
            assertEquals("groups", id(act(nat, "delete_group:1", "confirm")));
            assertNull(gm.getGroup(1));
        }
    }

    @Test
    void nativeAdminScreensAreForAdmins() throws Exception {
        try (TestServer t = TestServer.start()) {
            StandInPlayer nat = nativeClient(t, "Nat");
            StandInPlayer nia = nativeClient(t, "Nia");
            // For a non-op the open request gets no screen, only a chat refusal.
            assertNull(open(nat, "admin"));
            assertTrue(lastChat(nat).contains("Only admins"));
            // A submit sent by a non-op is ignored: showIcons stays at its default of true.
            act(nat, "admin_settings", "submit", "{\"showIcons\":false}");
            t.server.runSync(() -> assertTrue(t.plugin.settingShowIcons));

            t.server.setOp("Nat", true);
            t.server.dispatch(nat, "admin");
            assertEquals("admin_settings", id(screen(nat)));
            // A groupLimit of 3 also switches groups on, and an intensity of 50 is stored as 0.5;
            // the reply is the same screen.
            assertEquals("admin_settings", id(act(nat, "admin_settings", "submit",
                    "{\"showIcons\":false,\"groupLimit\":3,\"globalSpatialIntensity\":50,\"coordInterval\":20}")));
            t.server.runSync(() -> {
                assertFalse(t.plugin.settingShowIcons);
                assertTrue(t.plugin.settingGroups);
                assertEquals(3, t.plugin.settingMaxGroupsPerPlayer);
                assertEquals(0.5, t.plugin.settingGlobalSpatialIntensity);
                assertEquals(20, t.plugin.settingCoordInterval);
            });

            GroupManager gm = t.plugin.getGroupManager();
            assertEquals("admin_groups:0", id(act(nat, "admin_settings", "admin_groups")));
            // Creating from the admin list gives group 1, marked admin-managed, and opens its
            // page.
            assertEquals("admin_group:1", id(act(nat, "admin_groups:0", "create")));
            assertTrue(gm.getGroup(1).adminManaged);
            // The test expects proximityOutside to be false even though outsideProximity is sent
            // true, because globalVoice is false in the same submit.
            assertEquals("admin_groups:0", id(act(nat, "admin_group:1", "submit", "{\"name\":\"Ops\",\"globalVoice\":false,\"outsideProximity\":true}")));
            assertEquals("Ops", gm.getGroup(1).name);
            assertFalse(gm.getGroup(1).proximityOutside);

            // A member of the admin group sees neither it nor the groups button.
            gm.joinGroup("nia", "Nia", 1, true);
            t.server.dispatch(nia, "menu");
            assertFalse(screen(nia).toString().contains("Ops") || screen(nia).toString().contains("\"groups\""));
            // An open request for groups sends a member of an admin-managed group back to main,
            // with a chat explanation.
            assertEquals("main", id(open(nia, "groups")));
            assertTrue(lastChat(nia).contains("managed by an admin"));

            // Delete goes through a confirmation screen and then returns to the admin group list
            // on page 0.
            assertEquals("admin_delete:1", id(act(nat, "admin_group:1", "delete")));
            assertEquals("admin_groups:0", id(act(nat, "admin_delete:1", "confirm")));
            assertNull(gm.getGroup(1));
        }
    }
}
