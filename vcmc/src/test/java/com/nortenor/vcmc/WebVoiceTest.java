/*
 * Two end-to-end tests start a test server with a voice chat implementation and a relay, connect
 * browser users through the relay, and count the audio frames that reach them. The first test
 * checks that Eve's tone reaches Fay's browser at full volume, that muting Eve stops every frame,
 * and that Fay, moved away, gets nothing after Eve is unmuted while Carol, a native voice chat
 * player, hears her again. The second test restarts the relay and checks that the bridge drops
 * Fay, takes her back when she reconnects, and sends her nothing once she leaves.
 */
package com.nortenor.vcmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import standin.paper.StandInPlayer;
import standin.voicechat.VoicechatStandIn;

/** Browser users: PCM from the relay WebSocket into Simple Voice Chat, and each listener's mix back to the relay. */
class WebVoiceTest {

    @Test
    void browserPcmReachesNearbyPlayersAndTheMixGoesBackToTheRelay() throws Exception {
        VoicechatStandIn svc = new VoicechatStandIn();
        try (TestServer t = TestServer.start(svc)) {
            String room = t.plugin.getCurrentRoomId();
            t.server.join("Carol");
            t.await("SVC running", svc::isRunning);
            svc.connect("Carol");
            // Waits for the plugin's own socket to the relay for this room, so the browser users
            // below connect while the bridge is open.
            t.await("the bridge's socket", () -> t.relay.isPluginSocketOpen(room));
            browserUser(t, "Eve");
            StandInPlayer fay = browserUser(t, "Fay");

            // Fay's browser must receive at least five mixed frames of Eve's 440 tone; the peak
            // above 4000 shows real signal, not silence.
            talkUntil(t, "Fay's browser gets Eve's voice", () -> t.relay.audioFramesReceived("Fay") >= 5);
            JsonObject frame = t.relay.lastAudioFrame("Fay");
            assertTrue(frame.get("peak").getAsInt() > 4000, "the tone");
            assertEquals(1.0f, frame.get("volume").getAsFloat(), 1e-3, "same spot");

            // Fay moves 200 blocks along x, and the 30 ticks let the move and the mute settle
            // before the counts are taken.
            fay.teleport(new Location(fay.getWorld(), 200.5, 64, 0.5));
            t.relay.mute("Eve", true);
            t.server.awaitTicks(30);
            // Counts taken after settling; the tone sent while Eve is muted must leave both
            // unchanged.
            int carolHeard = svc.heard("Carol").size();
            int fayHeard = t.relay.audioFramesReceived("Fay");
            t.relay.sendTone("Eve", 10, 440);
            t.server.awaitTicks(10);
            assertEquals(carolHeard, svc.heard("Carol").size(), "a muted browser user is not heard");
            assertEquals(fayHeard, t.relay.audioFramesReceived("Fay"));
            t.relay.mute("Eve", false);
            t.server.awaitTicks(30);
            // After the unmute, Carol's count must rise past the snapshot while Fay's stays
            // exactly at it.
            talkUntil(t, "Carol hears Eve again", () -> svc.heard("Carol").size() > carolHeard);
            assertEquals(fayHeard, t.relay.audioFramesReceived("Fay"), "Fay is out of range");
        }
    }

    @Test
    void bridgeReconnectsAfterTheRelayRestartsAndForgetsWhoLeft() throws Exception {
        VoicechatStandIn svc = new VoicechatStandIn();
        try (TestServer t = TestServer.start(svc)) {
            String room = t.plugin.getCurrentRoomId();
            t.await("SVC running", svc::isRunning);
            t.await("the bridge's socket", () -> t.relay.isPluginSocketOpen(room));
            browserUser(t, "Eve");
            StandInPlayer fay = browserUser(t, "Fay");
            WebVoiceBridge bridge = t.plugin.getWebVoiceRelayClient();

            // Restarting the relay closes the plugin's socket, so the bridge must stop reporting
            // Fay as connected.
            t.relay.restart(5);
            t.await("Fay dropped with the socket", () -> !bridge.isPlayerConnected(fay.getUniqueId()));
            // Browser users reconnect themselves; Fay counts as connected again only after the
            // bridge's socket is back and the relay announces her.
            t.relay.connect("Eve", null, true);
            t.relay.connect("Fay", null, true);
            t.await("Fay back after the reconnect", () -> bridge.isPlayerConnected(fay.getUniqueId()));
            int before = t.relay.audioFramesReceived("Fay");
            talkUntil(t, "Fay hears Eve again", () -> t.relay.audioFramesReceived("Fay") > before);

            // Once the bridge has dropped Fay, a further tone from Eve must add nothing to her
            // frame count.
            t.relay.disconnect("Fay");
            t.await("Fay left", () -> !bridge.isPlayerConnected(fay.getUniqueId()));
            int after = t.relay.audioFramesReceived("Fay");
            t.relay.sendTone("Eve", 5, 440);
            assertEquals(after, t.relay.audioFramesReceived("Fay"), "no frames for a user who left");
        }
    }

    /** Eve talks in 100 ms bursts until the condition holds (SVC takes a few ticks to pick a listener up). */
    private static void talkUntil(TestServer t, String what, java.util.function.BooleanSupplier condition) {
        // Up to 50 bursts, and each must report 5 frames sent; the condition is checked after
        // every burst, and if all 50 fail the test fails with an AssertionError.
        for (int i = 0; i < 50; i++) {
            assertEquals(5, t.relay.sendTone("Eve", 5, 440));
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private static StandInPlayer browserUser(TestServer t, String name) {
        // The relay connects the browser user before the player joins, and the wait holds until
        // the bridge has registered that player's UUID.
        t.relay.connect(name, null, true);
        StandInPlayer player = t.server.join(name);
        t.await(name + " announced by the relay", () -> t.plugin.getWebVoiceRelayClient().isPlayerConnected(player.getUniqueId()));
        return player;
    }
}
