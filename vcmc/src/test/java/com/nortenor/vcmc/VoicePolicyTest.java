/*
 * Checks forced voice policies end to end. Admin commands set a listener's overall volume,
 * per-peer volumes and audio radius. The relay receives them in the heartbeat and the voice
 * routes, and VoicePolicyStore saves them to voice-policies.yml and reloads them. The test also
 * covers the entry limit, clamping, and bad values in a hand-edited file. Command replies are
 * checked through expect and relay answers through route.
 */
package com.nortenor.vcmc;

import static com.nortenor.vcmc.GroupsTest.expect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import java.io.File;
import java.nio.file.Files;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import standin.paper.StandInPlayer;

class VoicePolicyTest {

    /**
     * Returns the listener's route from the room's last answer, or an empty object when there is
     * none, so the string checks simply fail and await tries again.
     */
    static JsonObject route(TestServer t, String room, String listener) {
        JsonObject answer = t.relay.lastAnswer(room);
        return answer == null || !answer.getAsJsonObject("voiceRoutes").has(listener) ? new JsonObject()
                : answer.getAsJsonObject("voiceRoutes").getAsJsonObject(listener);
    }

    @Test
    void forcedVolumeAndDistanceAreSavedSentAndRoutedWithinTheLimit() throws Exception {
        try (TestServer t = TestServer.start()) {
            t.server.setOp("Alice", true);
            StandInPlayer alice = t.server.join("Alice");
            StandInPlayer bob = t.server.join("Bob");
            StandInPlayer carol = t.server.join("Carol");
            String room = t.plugin.getCurrentRoomId();
            expect(t, bob, "force-volume Carol 50", "Only admins");
            expect(t, alice, "force-volume Carol loud", "/force-volume <player> <volume|clear> [peer]");
            expect(t, alice, "force-distance Carol 5 Bob", "/force-distance <player> <distance|clear>");
            // 500% is clamped to 200%, which is sent as globalVolume 2.0, and the lower-case name
            // still finds Carol.
            expect(t, alice, "force-volume carol 500", "Carol now hears everyone at 200%.");
            expect(t, alice, "force-volume Carol 30 bob", "Carol now hears Bob at 30%.");

            t.relay.connect("Bob");
            t.relay.connect("Carol");
            t.server.runSync(() -> bob.teleport(carol.getLocation().add(20, 0, 0)));
            t.await("Carol hears Bob 20 blocks away", () -> route(t, room, "carol").toString().contains("\"hears\":[\"bob\"]"));
            expect(t, alice, "force-distance Carol 10", "Carol's audio distance is now 10 blocks.");
            // Limited to 10 blocks, Carol's route hears nobody, while Bob, who has no forced
            // radius, still hears Carol 20 blocks away.
            t.await("the policies in the heartbeat and Carol's shorter route", () -> {
                JsonObject beat = t.relay.lastHeartbeat(room);
                return beat != null && beat.getAsJsonObject("roomSettings").getAsJsonObject("playerVoicePolicies").toString()
                        .equals("{\"carol\":{\"globalVolume\":2.0,\"audioRadius\":10.0,\"peerVolumes\":{\"bob\":0.3}}}")
                        && route(t, room, "carol").toString().contains("\"radius\":10.0,\"hears\":[]")
                        && route(t, room, "bob").toString().contains("\"hears\":[\"carol\"]");
            });

            // A second store reading the same file must end up with the same settings as the
            // running one.
            VoicePolicyStore reloaded = new VoicePolicyStore(t.plugin);
            reloaded.load();
            assertEquals(t.plugin.getVoicePolicyManager().toJson(), reloaded.toJson());
            // Bob has no forced radius, so the fallback of 80 is returned, clamped to 50.
            assertEquals(50.0, reloaded.getAudioRadius("Bob", 80.0), "an unforced radius falls back, clamped");

            expect(t, alice, "force-distance Carol clear", "Carol chooses their own audio distance");
            expect(t, alice, "force-volume Carol clear Bob", "Carol chooses the volume of Bob");
            expect(t, alice, "force-volume Carol clear", "Carol chooses their own volume");
            t.await("no policies and the full route again", () ->
                    t.relay.lastHeartbeat(room).getAsJsonObject("roomSettings").getAsJsonObject("playerVoicePolicies").size() == 0
                    && route(t, room, "carol").toString().contains("\"hears\":[\"bob\"]"));
            File file = new File(t.plugin.getDataFolder(), "voice-policies.yml");
            // Clearing all three settings removes Carol from the saved file.
            assertFalse(Files.readString(file.toPath()).contains("carol"));

            VoicePolicyStore store = t.plugin.getVoicePolicyManager();
            // 4095 filler settings plus Dave's radius fill the store. Dave's new volume is then
            // refused, while changes to existing entries, Dave's radius and filler's peer7, are
            // still accepted.
            for (int i = 0; i < 4095; i++) store.setPeerVolume("filler", "peer" + i, 0.5);
            expect(t, alice, "force-distance Dave 12", "Dave's audio distance is now 12 blocks.");
            expect(t, alice, "force-volume Dave 40", "Too many forced voice settings");
            expect(t, alice, "force-distance Dave 20", "Dave's audio distance is now 20 blocks.");
            expect(t, alice, "force-volume filler 10 peer7", "filler now hears peer7 at 10%.");
            // Given 60 the result is clamped to 50. Given 3, Dave's forced 20 is larger and is
            // returned.
            assertEquals(50.0, store.getMaxAudioRadius(60.0));
            assertEquals(20.0, store.getMaxAudioRadius(3.0));
            // The hand-edited file holds bad values. The global volume 3 is clamped to 2.0, the
            // text radius and bob's text volume are dropped, and only cid's 0.25 is kept.
            Files.writeString(file.toPath(), "players:\n  Eve_1:\n    global-volume: 3\n    audio-radius: far\n"
                    + "    peer-volumes:\n      bob: loud\n      cid: 0.25\n");
            store.load();
            assertEquals("{\"eve1\":{\"globalVolume\":2.0,\"peerVolumes\":{\"cid\":0.25}}}", store.toJson().toString());
            // The key is lower-case with the underscore removed, so EVE_1 and eve1 both find the
            // same entry.
            assertTrue(store.hasGlobalVolume("EVE_1") && !store.hasAudioRadius("eve1") && !store.hasPeerVolume("eve1", "bob"));
        }
    }
}
