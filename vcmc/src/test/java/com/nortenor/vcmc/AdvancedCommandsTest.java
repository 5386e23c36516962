/*
 * Starts a TestServer with joined players, sends commands as them, and checks the replies, the
 * heartbeats and answers the relay records for the room, the config, and chat or title output. The
 * plugin and relay react asynchronously, so changes are watched with t.await polls instead of
 * being read once, and plugin fields and player positions are changed inside runSync.
 */
package com.nortenor.vcmc;

import static com.nortenor.vcmc.GroupsTest.expect;
import static com.nortenor.vcmc.GroupsTest.meta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import standin.paper.StandInPlayer;

class AdvancedCommandsTest {

    @Test
    void megaphoneAndSoundEffectsReachTheHeartbeat() throws Exception {
        try (TestServer t = TestServer.start()) {
            t.server.setOp("Alice", true);
            StandInPlayer alice = t.server.join("Alice");
            StandInPlayer bob = t.server.join("Bob");
            String room = t.plugin.getCurrentRoomId();
            expect(t, bob, "megaphone Bob on", "Only admins");
            // Bob is not connected to the relay yet, so the reply counts 0 players switched on and
            // 1 left out, against a cap of 10 active megaphones.
            expect(t, alice, "megaphone Bob on", "on for 0 player(s). Active: 0/10.\n1 player(s) are not");
            expect(t, alice, "megaphone Bob loud", "/megaphone <players> <on|off>");
            t.relay.connect("Bob");
            t.await("Bob connected", () -> t.plugin.isVoiceConnected(bob));
            // @a matches Alice and Bob, and only Bob is connected now, so 1 is switched on and 1
            // is left out.
            expect(t, alice, "megaphone @a on", "on for 1 player(s). Active: 1/10.\n1 player(s) are not");

            expect(t, alice, "sfx list", "catalog is empty");
            expect(t, alice, "sfx add robot", "/sfx add <name> <json>");
            expect(t, alice, "sfx add robot {nope", "JSON is not valid");
            expect(t, alice, "sfx add $$ {}", "Give the effect a name.");
            // The revision is read before the save so the wait below accepts only a heartbeat
            // whose catalog revision is exactly one higher.
            int revision = t.plugin.getSfxManager().getRevision();
            // The name Robot is stored as robot, and the check below shows how the values are
            // changed: base radio becomes 4, pitch -9 becomes -6.0, gain "x" becomes 0, highpass
            // 200 becomes 80.0 and q 0 becomes 0.1, while lowpass 100 stays.
            expect(t, alice, "sfx add Robot {\"base\":\"radio\",\"pitch\":-9,\"gain\":\"x\",\"lowpass\":100,\"highpass\":200,\"q\":0}", "Sound effect robot saved.");
            AtomicReference<JsonObject> catalog = new AtomicReference<>();
            t.await("the catalog in a heartbeat", () -> {
                JsonObject beat = t.relay.lastHeartbeat(room);
                if (beat != null && beat.has("sfxCatalog") && beat.get("sfxCatalogRevision").getAsInt() == revision + 1) catalog.set(beat.getAsJsonObject("sfxCatalog"));
                return catalog.get() != null;
            });
            // The new effect sits under key 6 in the catalog's effects, and that same 6 later
            // appears as Bob's customSfx.
            String robot = catalog.get().getAsJsonObject("effects").get("6").toString();
            assertTrue(robot.startsWith("{\"base\":4,\"pitch\":-6.0,\"gain\":0,\"lowpass\":100.0,\"highpass\":80.0,\"q\":0.1,"), robot);

            expect(t, alice, "sfx-player set Bob robot", "/sfx-player <set <players>");
            expect(t, alice, "sfx-player set Bob custom ghost", "Sound effect ghost not found.");
            expect(t, alice, "sfx-player set Nobody cave", "No matching players.");
            expect(t, alice, "sfx-player set Bob custom robot", "Effect robot set for 1 player(s).");
            // sfx 4 is robot's base and customSfx 6 is its catalog key; megaphone shows because
            // Bob's megaphone is still on.
            t.await("megaphone and effect in Bob's entry", () -> meta(t.relay.lastHeartbeat(room), "bob").toString()
                    .equals("{\"megaphone\":true,\"sfx\":4,\"customSfx\":6}"));
            assertTrue(t.relay.lastAnswer(room).getAsJsonObject("megaphoneRoute").get("speakers").toString().contains("bob"));

            expect(t, alice, "sfx delete ghost", "ghost is not a custom");
            expect(t, alice, "sfx-player clear @a", "Effect cleared for 1 player(s).");
            expect(t, alice, "sfx delete robot", "Sound effect robot deleted.");
            expect(t, alice, "megaphone Bob off", "Megaphone off for 1 player(s). Active: 0/10.");
            // Clearing the effect and turning the megaphone off must leave Bob's metadata entry
            // with no keys.
            t.await("Bob's entry without megaphone or effect", () -> meta(t.relay.lastHeartbeat(room), "bob").size() == 0);
            // With environmental effects on, moving Bob into the nether gives him an effect chosen
            // by location, seen as sfx 3 and customSfx 5.
            t.server.runSync(() -> {
                t.plugin.settingEnvironmentalSfx = true;
                bob.teleport(new Location(t.server.getWorld("nether"), 0, 70, 0));
            });
            t.await("the nether detected", () -> meta(t.relay.lastHeartbeat(room), "bob").toString().equals("{\"sfx\":3,\"customSfx\":5}"));
            t.server.runSync(() -> t.plugin.settingGroups = true);
            t.server.dispatch(bob, "groups create Quiet");
            // Once Bob is in the new group, his entry shows group 1 and loses the nether effect.
            t.await("no detection in a group without it", () -> meta(t.relay.lastHeartbeat(room), "bob").toString().equals("{\"group\":1}"));

            SfxManager sfx = t.plugin.getSfxManager();
            // Trimming, lowercasing and dropping the exclamation mark give my_fx-1, with the
            // underscore and hyphen kept.
            assertEquals("my_fx-1", NameUtil.normalizeName("  My_FX-1!  "));
            assertEquals("ok", sfx.setEffect("cave", JsonParser.parseString("{\"base\":\"water\"}").getAsJsonObject()));
            assertEquals("ok", sfx.setEffect("zap", new JsonObject()));
            assertTrue(sfx.setPlayerEffect("Bob", "cave") && sfx.setPlayerEffect("Carol", "zap"));
            // Removing the built-in cave still returns true but leaves Bob assigned to it, while
            // removing the custom zap returns Carol to normal.
            assertTrue(sfx.removeEffect("cave") && sfx.removeEffect("zap") && sfx.setEffect("zip", new JsonObject()).equals("ok"));
            assertEquals("cave", sfx.getPlayerEffect("bob"), "a built-in keeps its players");
            assertEquals("normal", sfx.getPlayerEffect("carol"));
            sfx.setPlayerEffect("Carol", "zip");
            // A new manager that loads from storage must see only zip as a custom effect and keep
            // Carol's zip assignment, so both survive a reload.
            SfxManager reloaded = new SfxManager(t.plugin);
            reloaded.load();
            assertEquals(List.of("zip"), reloaded.getEffectNames());
            assertEquals("zip", reloaded.getPlayerEffect("Carol"));

            // zip plus fx0 to fx9 makes 11 custom effects, the limit, so a twelfth is refused.
            for (int i = 0; i < 10; i++) expect(t, alice, "sfx add fx" + i + " {\"base\":1}", "saved");
            expect(t, alice, "sfx add fx11 {}", "at most 11 custom effects");
        }
    }

    @Test
    void speechToTextModes() throws Exception {
        try (TestServer t = TestServer.start()) {
            t.server.setOp("Alice", true);
            StandInPlayer alice = t.server.join("Alice");
            StandInPlayer bob = t.server.join("Bob");
            String room = t.plugin.getCurrentRoomId();
            expect(t, bob, "stt status", "Only admins");
            expect(t, alice, "stt", "Usage: /stt <on|chat|");
            // The mode is written to settings.speech-to-text-mode in the config and sent to the
            // relay in roomSettings.speechToTextMode.
            expect(t, alice, "stt chat", "Speech-to-text mode set to CHAT.");
            assertEquals("chat", t.plugin.getConfig().getString("settings.speech-to-text-mode"));
            t.relay.connect("Bob");
            // Both the mode in a heartbeat and Bob's connection are awaited before the relay
            // delivers his words.
            t.await("the mode in the heartbeat", () -> {
                JsonObject beat = t.relay.lastHeartbeat(room);
                return beat != null && beat.getAsJsonObject("roomSettings").get("speechToTextMode").getAsString().equals("chat")
                        && t.plugin.isVoiceConnected(bob);
            });
            t.relay.say("Bob", "hello there");
            t.await("the words in chat", () -> alice.chat().contains("[STT] <Bob> hello there"));
            expect(t, alice, "stt title", "set to TITLE");
            t.relay.say("Bob", "second words");
            // In TITLE mode the title is the speaker's name and the subtitle is the words.
            t.await("the words as a title", () -> "Bob".equals(alice.title()) && "second words".equals(alice.subtitle()));
            expect(t, alice, "stt off", "set to OFF");
            assertFalse(t.plugin.settingSpeechToText);
        }
    }

    static Collection<Player> select(CommandSender sender, String selector) {
        return PlayerSelector.select(sender, selector);
    }

    @Test
    void selectorsAndTabCompletion() throws Exception {
        try (TestServer t = TestServer.start()) {
            t.server.setOp("Alice", true);
            StandInPlayer alice = t.server.join("Alice");
            StandInPlayer bob = t.server.join("Bob");
            t.server.join("Carol");
            CommandSender console = t.server.getConsoleSender();
            BiFunction<CommandSender, String, List<String>> tab = t.server::tabComplete;
            t.server.runSync(() -> {
                // Alice at x 500 and Bob at x 3 share a world, and Carol is in the nether, so @p
                // resolves to Bob as the nearer player to spawn.
                alice.teleport(new Location(alice.getWorld(), 500, 70, 0));
                bob.teleport(new Location(bob.getWorld(), 3, 70, 0));
                t.server.player("Carol").teleport(new Location(t.server.getWorld("nether"), 0, 70, 0));
            });
            assertEquals(3, select(console, "@a").size());
            assertEquals(List.of(alice), List.copyOf(select(alice, "@s")));
            assertTrue(select(console, "@s").isEmpty());
            assertEquals(List.of(bob), List.copyOf(select(console, "@p")), "nearest to the spawn, same world");
            assertEquals(1, select(console, "@r").size());
            // Player names match after trimming and ignoring case.
            assertEquals(List.of(bob), List.copyOf(select(console, " bOB ")));
            // Entity selectors, selector arguments, unknown names, empty text and null each give
            // an empty result.
            for (String bad : new String[] {"@e", "@a[distance=..5]", "Nobody", "", null}) {
                assertTrue(select(console, bad).isEmpty(), "selector " + bad);
            }
            assertEquals(List.of("@a", "@p", "@r", "@s"), PlayerSelector.complete("@"));
            assertEquals(List.of("Bob"), PlayerSelector.complete("b"));

            t.server.runSync(() -> t.plugin.settingGroups = true);
            t.server.dispatch(bob, "groups create \"Night Owls\"");
            t.server.dispatch(alice, "groups-admin create 2");
            t.server.dispatch(alice, "sfx add robot {}");
            // Bob's group got id 1 and the admin group id 2; join offers Bob his group by id and
            // by quoted name, but not 2.
            assertEquals(List.of("1", "\"Night Owls\""), tab.apply(bob, "groups join "));
            assertTrue(tab.apply(alice, "groups delete ").contains("2"), "an admin may delete admin groups");
            assertFalse(tab.apply(bob, "groups delete ").contains("2"));
            // Ids 1 and 2 are taken, so create suggests the next free ones, 3 and 4, first.
            assertEquals(List.of("3", "4"), tab.apply(alice, "groups-admin create ").subList(0, 2));
            assertEquals(List.of("Alice"), tab.apply(alice, "groups-admin move 2 A"));
            assertEquals(List.of("external", "environmental"), tab.apply(bob, "groups-settings 1 e"));
            assertEquals(List.of("@a", "@p", "@r", "@s"), tab.apply(alice, "megaphone @"));
            assertEquals(List.of("actionbar"), tab.apply(alice, "stt a"));
            // The prefix c offers the built-in cave and the keyword custom; after custom, only
            // custom names such as robot are offered.
            assertEquals(List.of("cave", "custom"), tab.apply(alice, "sfx-player set Bob c"));
            assertEquals(List.of("robot"), tab.apply(alice, "sfx-player set Bob custom r"));
            assertEquals(List.of("Carol"), tab.apply(alice, "force-volume Alice 50 C"));
            assertEquals(List.of("clear"), tab.apply(alice, "force-distance Bob c"));
        }
    }
}
