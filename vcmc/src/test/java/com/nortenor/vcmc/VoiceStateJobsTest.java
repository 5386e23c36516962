/*
 * Tests what players see of their voice state. Connecting and disconnecting through the relay
 * updates the tab name, action bar, title, nametag prefix, placeholders and scoreboard score. The
 * mute and deafen commands are checked against connection state, admin rights and forced states.
 * Server state is read through callSync and changed through runSync so it is touched on the main
 * thread, and heartbeat entries are read back through sent.
 */
package com.nortenor.vcmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.Test;
import standin.floodgate.FloodgateStandIn;
import standin.papi.PlaceholderApiStandIn;
import standin.paper.StandInPlayer;

/** App connect/disconnect, the voice-state display and the mute/deafen commands, through the stand-in server. */
class VoiceStateJobsTest {

    /**
     * Any chat line containing text counts as a match.
     */
    static boolean chatHas(StandInPlayer player, String text) {
        return player.chat().stream().anyMatch(line -> line.contains(text));
    }

    static String teamPrefix(TestServer t, StandInPlayer player) {
        // Read on the main thread. Returns null when the player is on no team, which is how a
        // missing nametag prefix shows.
        return t.server.callSync(() -> {
            Team team = t.server.getScoreboardManager().getMainScoreboard().getEntryTeam(player.getName());
            return team == null ? null : team.getPrefix();
        });
    }

    // The entry (name, flag) the last heartbeat sent under key, or null.
    static Boolean sent(TestServer t, String key, String name, String flag) {
        JsonObject beat = t.relay.lastHeartbeat(t.plugin.getCurrentRoomId());
        // Also returns null when the heartbeat or the key is missing, so callers can tell "not
        // sent" apart from false.
        if (beat == null || !beat.has(key)) return null;
        for (JsonElement e : beat.getAsJsonArray(key)) {
            JsonObject entry = e.getAsJsonObject();
            // Names are compared exactly, so callers pass the lower-case form used in heartbeats.
            if (name.equals(entry.get("name").getAsString())) return entry.get(flag).getAsBoolean();
        }
        return null;
    }

    @Test
    void appConnectShowsIconsNametagTitlesAndPlaceholdersUntilDisconnect() throws Exception {
        // Both extra plug-ins are loaded so the placeholders and the Bedrock title can be checked.
        try (TestServer t = TestServer.start(new PlaceholderApiStandIn(), new FloodgateStandIn())) {
            StandInPlayer alice = t.server.join("Alice");
            // Carl is the player checked for a title below, and the relay connects him as Carl,
            // without the dot.
            StandInPlayer carl = t.server.join(".Carl", true);
            t.relay.connect("Alice");
            t.relay.connect("Carl");
            t.await("both connected", () -> chatHas(alice, "you are connected") && chatHas(carl, "you are connected"));
            assertEquals(VoiceDisplay.ICON_ON + "Alice", alice.playerListNameText());
            assertEquals(VoiceDisplay.ICON_ON, alice.actionBar());
            assertEquals("vcmc_on;", carl.title(), "Bedrock players get the state as a title");
            // Connected but silent, Alice has no team prefix yet.
            assertNull(teamPrefix(t, alice), "the nametag shows the mic only while speaking");

            // A level of 60 marks Alice as speaking. The same 60 shows in %vcmc_level% and in her
            // vcmc_voice score.
            t.relay.level("Alice", 60);
            t.await("speaking icon on tab and nametag", () -> (VoiceDisplay.ICON_SPEAKING + " ").equals(teamPrefix(t, alice))
                    && alice.playerListNameText().startsWith(VoiceDisplay.ICON_SPEAKING));
            PlaceholderApiStandIn papi = PlaceholderApiStandIn.current();
            assertEquals(VoiceDisplay.ICON_SPEAKING + "|speaking|60",
                    t.server.callSync(() -> papi.resolve(alice, "%vcmc_mic_icon%|%vcmc_status%|%vcmc_level%")));
            int score = t.server.callSync(() -> {
                Scoreboard main = t.server.getScoreboardManager().getMainScoreboard();
                return main.getObjective("vcmc_voice").getScore("Alice").getScore();
            });
            assertEquals(60, score);

            // Turned off on the main thread before the mute, so the muted state never reaches the
            // action bar, which keeps its earlier icon.
            t.server.runSync(() -> t.plugin.settingShowTitles = false);
            t.relay.mute("Alice", true);
            t.await("muted icon", () -> alice.playerListNameText().startsWith(VoiceDisplay.ICON_MUTED));
            assertEquals(VoiceDisplay.ICON_ON, alice.actionBar(), "no action bar while show-titles is off");

            t.relay.disconnect("Alice");
            t.await("disconnected", () -> chatHas(alice, "the voice app disconnected"));
            assertEquals(VoiceDisplay.ICON_DISCONNECTED + "Alice", alice.playerListNameText());
            // After the disconnect the nametag prefix is gone again.
            assertNull(teamPrefix(t, alice));
            assertEquals("disconnected", t.server.callSync(() -> papi.resolve(alice, "%vcmc_status%")));
        }
    }

    @Test
    void selfCommandsAreRefusedWhenNotConnectedOrForced() throws Exception {
        try (TestServer t = TestServer.start()) {
            StandInPlayer alice = t.server.join("Alice");
            // Without a relay connection both self commands answer with the not-connected line, so
            // it appears twice.
            t.server.dispatch(alice, "m");
            t.server.dispatch(alice, "d");
            assertEquals(2, alice.chat().stream().filter(l -> l.contains("you are not connected")).count());

            StandInPlayer bob = t.server.join("Bob");
            t.relay.connect("Alice");
            t.await("connected", () -> chatHas(alice, "you are connected"));
            // Bob is not yet an admin, so both commands are refused and the relay state stays
            // unchanged.
            t.server.dispatch(bob, "mute Alice");
            t.server.dispatch(bob, "deafen Alice");
            assertEquals(2, bob.chat().stream().filter(l -> l.contains("Only admins")).count());
            assertFalse(t.relay.isMuted("Alice") || t.relay.isDeafened("Alice"));

            t.server.setOp("Bob", true);
            // With no true or false argument, the first command forces the state on and the same
            // command later lifts it.
            t.server.dispatch(bob, "mute Alice");
            t.server.dispatch(bob, "deafen Alice");
            t.await("forced states reach the relay", () -> t.relay.isMuted("Alice") && t.relay.isDeafened("Alice"));
            // The forced deafen is also sent in the heartbeat under forceDeafens.
            assertEquals(Boolean.TRUE, sent(t, "forceDeafens", "alice", "deafened"));
            // While the states are forced, Alice's own commands are refused and the relay keeps
            // both of them.
            t.server.dispatch(alice, "m");
            t.server.dispatch(alice, "d");
            assertTrue(chatHas(alice, "An admin muted you") && chatHas(alice, "An admin deafened you"));
            assertTrue(t.relay.isMuted("Alice") && t.relay.isDeafened("Alice"));

            t.server.dispatch(bob, "mute Alice");
            t.server.dispatch(bob, "deafen Alice false");
            t.await("forced states lifted at the relay", () -> !t.relay.isMuted("Alice") && !t.relay.isDeafened("Alice"));
            t.server.dispatch(alice, "m maybe");
            assertTrue(chatHas(alice, "/m [true|false]"), "a bad argument prints the usage");
        }
    }
}
