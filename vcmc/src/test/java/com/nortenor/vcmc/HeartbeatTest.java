package com.nortenor.vcmc;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;
import standin.paper.StandInPlayer;

/**
 * A voice-app user connects, then a chat-command self-mute has to reach the relay.
 */
class HeartbeatTest {

    @Test
    void appUserConnectsThenSelfMuteReachesTheRelay() throws Exception {
        try (TestServer t = TestServer.start()) {
            StandInPlayer alice = t.server.join("Alice");
            String room = t.plugin.getCurrentRoomId();
            t.relay.connect("Alice");
            t.await("the connected message", () -> alice.chat().stream().anyMatch(l -> l.contains("you are connected")));
            String icon = alice.playerListNameText();
            // Once connected, the tab list name carries an extra icon, so it no longer equals the
            // plain name.
            assertNotEquals("Alice", icon, "tab name shows a voice-state icon");
            // This prints the code points for a person to read and asserts nothing.
            System.out.println("tab=" + icon.codePoints().mapToObj(Integer::toHexString).toList() + " bar=" + alice.actionBar());

            t.server.dispatch(alice, "m");
            t.await("selfMutes in the heartbeat", () -> {
                JsonObject beat = t.relay.lastHeartbeat(room);
                // Early heartbeats can come before the mute, so polling goes on until one lists
                // it.
                if (beat == null || !beat.has("selfMutes")) return false;
                for (JsonElement e : beat.getAsJsonArray("selfMutes")) {
                    if (e.toString().contains("alice")) return true;
                }
                return false;
            });
            // The relay itself also records the mute, not only the heartbeat.
            assertTrue(t.relay.isMuted("Alice"));
        }
    }
}
