/*
 * Drives the Simple Voice Chat bridge end to end. Each test starts a TestServer with the shared
 * VoicechatStandIn, joins players, and checks what crosses between the browser relay and the SVC
 * side. startWithAliceAndBob connects Bob through SVC and Alice through the relay, then waits
 * until the bridge has opened a virtual SVC connection for Alice. Results are read back from
 * svc.heard for the SVC listener and from the relay's frame counters for the app listener. Where a
 * test must show that nothing arrives, it waits a fixed number of ticks instead of a condition.
 */
package com.nortenor.vcmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import standin.paper.StandInPlayer;
import standin.voicechat.VoicechatStandIn;

/** The Simple Voice Chat bridge as the stand-in server runs it: Alice talks in the browser app, Bob with the SVC mod. */
class SvcBridgeTest {
    /**
     * JUnit builds a new test object for each method, so each test gets its own instance and its
     * heard lists start empty.
     */
    private final VoicechatStandIn svc = new VoicechatStandIn();

    private TestServer startSvc() throws Exception {
        TestServer t = TestServer.start(svc);
        // Both checks are needed because the voice server can be running before the plug-in's
        // bridge reports available. Players must not connect before then.
        t.await("the SVC voice server and the bridge", () -> svc.isRunning() && t.plugin.getVoiceInterop().isAvailable());
        return t;
    }

    private TestServer startWithAliceAndBob() throws Exception {
        TestServer t = startSvc();
        UUID alice = t.server.join("Alice").getUniqueId();
        UUID bob = t.server.join("Bob").getUniqueId();
        // Bob connects through SVC and Alice through the relay, so audio has to cross the bridge
        // in both directions.
        svc.connect("Bob");
        t.relay.connect("Alice", null, true);
        VoiceInterop bridge = t.plugin.getVoiceInterop();
        // The wait covers both sides. Alice must be routed through server audio and have her SVC
        // connection open, and Bob must be seen as an external client.
        t.await("Alice's virtual SVC connection and Bob's mod", () -> bridge.usesServerAudio(alice)
                && bridge.isExternalClient(bob) && svc.connection("Alice").isConnected());
        t.server.awaitTicks(6); // Alice's loopback listener comes with the bridge's next refresh
        return t;
    }

    private static void console(TestServer t, String command) {
        t.server.dispatch(t.server.getConsoleSender(), command);
        t.server.awaitTicks(10); // the bridge refreshes its view of the players every 5 ticks
    }

    /**
     * Counts only packets from speaker that carry audio, so empty packets never raise the count.
     */
    private int heardFrom(String listener, String speaker) {
        return (int) svc.heard(listener).stream().filter(h -> h.from().equals(speaker) && h.bytes() > 0).count();
    }

    /**
     * Returns the highest level among entries from index from onward, so a test can look only at
     * packets after a mark. Returns 0 when there are none.
     */
    private static int loudest(List<VoicechatStandIn.Heard> heard, int from) {
        return heard.stream().skip(from).mapToInt(VoicechatStandIn.Heard::level).max().orElse(0);
    }

    @Test
    void svcClientStateShowsInVcmc() throws Exception {
        try (TestServer t = startSvc()) {
            // The pack server must be ready first, because the wait below needs Bob's resource
            // pack URL to contain svc.
            t.await("the resource pack server", () -> t.plugin.getRpManager() != null
                    && !t.plugin.getRpManager().selectPackUrl(true).isEmpty());
            StandInPlayer bob = t.server.join("Bob");
            UUID id = bob.getUniqueId();
            VoiceInterop bridge = t.plugin.getVoiceInterop();
            svc.connect("Bob");
            t.await("Bob as an SVC client with its pack and icon", () -> bridge.isExternalClient(id) && bridge.usesExternalUi(id)
                    && String.valueOf(bob.resourcePackUrl()).contains("svc") && bob.playerListNameText().startsWith(VoiceDisplay.ICON_ON));
            // Heartbeat names are lower-case, so Bob is looked for as "bob" in both the alive and
            // externalVoicePlayers lists.
            t.await("Bob alive and in externalVoicePlayers", () -> {
                JsonObject beat = t.relay.lastHeartbeat(t.plugin.getCurrentRoomId());
                return beat != null && beat.get("alive").toString().contains("\"bob\"")
                        && beat.get("externalVoicePlayers").toString().contains("\"bob\"");
            });
            // Disabling the client in the mod shows as deafened. A later disconnect clears both
            // the client and the deafened flags.
            svc.setClientDisabled("Bob", true);
            t.await("the mod's disable shown as deafened", () -> bridge.isExternalDeafened(id)
                    && bob.playerListNameText().startsWith(VoiceDisplay.ICON_DEAFENED));
            svc.disconnect("Bob");
            t.await("Bob disconnected", () -> !bridge.isExternalClient(id) && !bridge.isExternalDeafened(id)
                    && bob.playerListNameText().startsWith(VoiceDisplay.ICON_DISCONNECTED));
        }
    }

    @Test
    void svcMicrophoneReachesTheAppAndAppAudioReachesSvc() throws Exception {
        try (TestServer t = startWithAliceAndBob()) {
            StandInPlayer bob = t.server.player("Bob");
            svc.speak("Bob", 50, 25);
            t.await("Bob's voice in Alice's browser", () -> t.relay.audioFramesReceived("Alice") >= 25);
            JsonObject frame = t.relay.lastAudioFrame("Alice");
            // Frames reaching the browser arrive at 48 kHz.
            assertEquals(48000, frame.get("sampleRate").getAsInt());
            t.await("Bob's speaking icon", () -> bob.shown("tabname").stream()
                    .anyMatch(s -> s.startsWith(VoiceDisplay.ICON_SPEAKING)));

            t.relay.sendTone("Alice", 10, 440);
            t.await("Alice's voice in Bob's mod", () -> heardFrom("Bob", "Alice") >= 10);
            // A stereo browser frame is mixed down to mono and sent on; another sample rate is refused.
            int before = heardFrom("Bob", "Alice");
            // 1920 samples in two channels are 960 sample pairs, 20 ms at 48 kHz. i / 2 is integer
            // division, so both channels of each pair hold the same value and the mono mix keeps
            // the same wave.
            short[] stereo = new short[1920];
            for (int i = 0; i < stereo.length; i++) stereo[i] = (short) (8000 * Math.sin(i / 2 * 0.0576));
            assertTrue(t.relay.sendPcm("Alice", stereo, 48000, 2));
            t.await("the stereo frame in Bob's mod", () -> heardFrom("Bob", "Alice") == before + 1);
            // 882 samples at 44100 Hz are also 20 ms, and sendPcm still accepts the frame. Only
            // the count staying at before + 1 after ten ticks shows the bridge dropped it.
            assertTrue(t.relay.sendPcm("Alice", new short[882], 44100, 1));
            t.server.awaitTicks(10);
            assertEquals(before + 1, heardFrom("Bob", "Alice"));
        }
    }

    @Test
    void vcmcGlobalGroupsAreMirroredInSvcBothWays() throws Exception {
        try (TestServer t = startWithAliceAndBob()) {
            t.plugin.settingGroups = true;
            GroupManager groups = t.plugin.getGroupManager();
            StandInPlayer bob = t.server.player("Bob");
            t.server.dispatch(t.server.player("Alice"), "groups create Team");
            t.await("Alice in the mirrored SVC group", () -> svc.connection("Alice").getGroup() != null);
            // Read after the wait, once Alice's group exists. The same number is used later by the
            // join and settings commands.
            Integer team = groups.getGroupNumberOf("alice");

            assertTrue(svc.joinGroup("Bob", "Team", null));
            t.await("Bob's SVC join in the VCMC group", () -> team.equals(groups.getGroupNumberOf("bob")));
            t.server.awaitTicks(6);
            // Bob is moved 400 blocks away after a refresh period, so frames reaching Alice can
            // only come through the group, not proximity.
            bob.teleport(new Location(bob.getWorld(), 400, 64, 0));
            // Taken just before Bob speaks, so only his five new frames are counted.
            int before = t.relay.audioFramesReceived("Alice");
            svc.speak("Bob", 50, 5);
            t.await("group audio over any distance", () -> t.relay.audioFramesReceived("Alice") >= before + 5);

            assertTrue(svc.leaveGroup("Bob"));
            t.await("Bob's SVC leave in VCMC", () -> groups.getGroupNumberOf("bob") == null);
            // Two refresh periods pass before the check, so the bridge has had time to put Bob
            // back into the SVC group if it were going to.
            t.server.awaitTicks(10);
            assertNull(svc.connection("Bob").getGroup(), "the bridge does not put Bob back");
            t.server.dispatch(bob, "groups join #" + team);
            t.await("Bob's VCMC join mirrored in SVC", () -> svc.connection("Bob").getGroup() != null);

            // A group without global voice is not mirrored: its members hear only each other, in proximity.
            t.server.dispatch(t.server.player("Alice"), "groups-settings " + team + " global false");
            // Turning global voice off removes the mirrored SVC group, which the wait sees as
            // Alice's connection having no group.
            t.await("the SVC group removed", () -> svc.connection("Alice").getGroup() == null);
            t.server.dispatch(bob, "groups leave");
            // Bob is now outside Alice's group, which hears only its own members, so none of his
            // frames may reach her.
            bob.teleport(new Location(bob.getWorld(), 5, 64, 0));
            t.server.awaitTicks(10);
            int outside = t.relay.audioFramesReceived("Alice");
            svc.speak("Bob", 50, 5);
            t.server.awaitTicks(10);
            assertEquals(outside, t.relay.audioFramesReceived("Alice"), "a non-member's proximity voice is cut");
        }
    }

    @Test
    void mutedDeafenedAndMegaphone() throws Exception {
        try (TestServer t = startWithAliceAndBob()) {
            // console waits ten ticks after each command, so the mute is in force before Bob
            // speaks.
            console(t, "mute Bob true");
            svc.speak("Bob", 50, 5);
            t.server.awaitTicks(10);
            // No audio has reached Alice yet in this test, so the count must still be 0.
            assertEquals(0, t.relay.audioFramesReceived("Alice"), "a muted SVC speaker is not heard");
            console(t, "mute Bob false");

            console(t, "deafen Alice true");
            svc.speak("Bob", 50, 5);
            t.server.awaitTicks(10);
            assertEquals(0, t.relay.audioFramesReceived("Alice"), "a deafened app listener hears nothing");
            console(t, "deafen Alice false");
            // Alice is undeafened first, so only Bob's own deafen can explain silence on the SVC
            // side.
            console(t, "deafen Bob true");
            t.relay.sendTone("Alice", 5, 440);
            t.server.awaitTicks(10);
            assertEquals(0, heardFrom("Bob", "Alice"), "a deafened SVC listener hears nothing");
            console(t, "deafen Bob false");

            StandInPlayer bob = t.server.player("Bob");
            // At 1000 blocks no proximity audio can reach Bob, so only the megaphone can.
            bob.teleport(new Location(bob.getWorld(), 1000, 64, 0));
            console(t, "megaphone Alice on");
            t.relay.sendTone("Alice", 5, 440);
            // The megaphone is told apart by its kind: Alice's packets arrive as static rather
            // than as located audio.
            t.await("the megaphone heard far away", () -> svc.heard("Bob").stream()
                    .anyMatch(h -> h.from().equals("Alice") && h.kind().equals("static")));
        }
    }

    @Test
    void forcedRadiusLimitsAndWidensWhatAnSvcListenerHears() throws Exception {
        try (TestServer t = startWithAliceAndBob()) {
            StandInPlayer bob = t.server.player("Bob");
            bob.teleport(new Location(bob.getWorld(), 49, 64, 0.5)); // 48.5 blocks: past SVC's 48
            t.relay.sendTone("Alice", 5, 440);
            t.server.awaitTicks(10);
            // With no forced radius, SVC's own 48-block distance applies and nothing arrives.
            assertEquals(0, heardFrom("Bob", "Alice"));

            console(t, "force-distance Bob 50");
            t.relay.sendTone("Alice", 5, 440);
            // A forced 50 blocks lets Bob hear past SVC's 48.
            t.await("the forced radius widening SVC's distance", () -> heardFrom("Bob", "Alice") >= 5);

            console(t, "force-distance Bob 10");
            // At 20 blocks Bob is inside SVC's distance but outside the forced 10, which shows the
            // forced radius can also narrow it.
            bob.teleport(new Location(bob.getWorld(), 20, 64, 0.5));
            int before = heardFrom("Bob", "Alice");
            t.relay.sendTone("Alice", 5, 440);
            t.server.awaitTicks(10);
            assertEquals(before, heardFrom("Bob", "Alice"), "nothing past the forced 10 blocks");
        }
    }

    @Test
    void serverSideVolumeAndEffectsChangeSvcAudio() throws Exception {
        try (TestServer t = startWithAliceAndBob()) {
            t.relay.sendTone("Alice", 10, 440);
            t.await("the plain tone", () -> heardFrom("Bob", "Alice") >= 10);
            // The level of the unchanged tone is the reference for every later comparison.
            int plain = loudest(svc.heard("Bob"), 0);

            console(t, "force-volume Bob 50");
            // mark is the size of Bob's heard list before the next tone, so loudest looks only at
            // the new packets.
            int mark = svc.heard("Bob").size();
            t.relay.sendTone("Alice", 10, 440);
            t.await("the tone at half volume", () -> heardFrom("Bob", "Alice") >= 20);
            int half = loudest(svc.heard("Bob"), mark);
            // Half volume must land between 30% and 70% of the plain level, which leaves a margin
            // for how the level is measured.
            assertTrue(half < plain * 0.7 && half > plain * 0.3, plain + " -> " + half);

            console(t, "force-volume Bob clear");
            console(t, "sfx-player set Bob radio");
            mark = svc.heard("Bob").size();
            t.relay.sendTone("Alice", 10, 440);
            t.await("the tone through the radio effect", () -> heardFrom("Bob", "Alice") >= 30);
            // The radio effect must push the tone above 1.3 times the plain level.
            assertTrue(loudest(svc.heard("Bob"), mark) > plain * 1.3, "the radio effect's drive is heard");

            console(t, "force-volume Bob 0");
            t.relay.sendTone("Alice", 5, 440);
            t.server.awaitTicks(10);
            // Three tones of ten frames were heard before this one. Volume 0 adds none, so the
            // count stays at 30.
            assertEquals(30, heardFrom("Bob", "Alice"), "volume 0 drops the audio");
        }
    }
}
