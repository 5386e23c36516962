/*
 * Runs the jobs tied to the relay link against TestServer's in-process relay: verification codes,
 * speech-to-text delivery, notices and remote UI actions, restarts, room binding and regeneration,
 * the starter book, the resource-pack server, the update check and audio-node advertising. Most
 * results arrive asynchronously after a heartbeat or relay message, so they are polled with await.
 * Plugin state is read on the server thread with runSync or callSync. Persistence is checked by
 * reading plugins/VCMC/config.yml under t.dir, and shutdown is checked by watching that heartbeats
 * and sockets stop.
 */
package com.nortenor.vcmc;

import static com.nortenor.vcmc.VoiceStateJobsTest.chatHas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.junit.jupiter.api.Test;
import standin.paper.StandInPlayer;

/** Jobs that ride on the heartbeat answer, the room, the book and the resource pack, through the stand-in server. */
class RelayJobsTest {

    @Test
    void verifyTellsThePlayerTheRelaysAnswer() throws Exception {
        try (TestServer t = TestServer.start()) {
            StandInPlayer alice = t.server.join("Alice");
            StandInPlayer bob = t.server.join("Bob");
            // Codes are issued for a room, so the test waits until the relay has seen the plugin's
            // room.
            t.await("a heartbeat", () -> t.relay.currentRoom() != null);
            t.server.dispatch(alice, "verify " + t.relay.issueCode("Alice"));
            t.await("verified", () -> chatHas(alice, "Verification complete"));
            assertTrue(t.relay.isVerified("Alice"));
            // Bob submits a code issued for Alice and is told it belongs to another gamertag.
            t.server.dispatch(bob, "verify " + t.relay.issueCode("Alice"));
            t.await("gamertag mismatch", () -> chatHas(bob, "another gamertag"));
            t.server.dispatch(bob, "verify nope");
            t.await("code not found", () -> chatHas(bob, "code was not found"));
            // A code issued for Bob in the room ZZZZZZZ is rejected as belonging to another
            // server's room.
            t.server.dispatch(bob, "verify " + t.relay.issueCode("Bob", "ZZZZZZZ"));
            t.await("room mismatch", () -> chatHas(bob, "another server's room"));
            assertFalse(t.relay.isVerified("Bob"));
        }
        // A newer /verify replaces the older one; each request is sent once and answered once.
        VerificationRegistry registry = new VerificationRegistry();
        registry.add("Alice", "111111");
        List<VerificationRegistry.VerificationEntry> first = registry.drain();
        // Names differ only in case, so the second add replaces Alice's pending entry.
        registry.add("alice", "222222");
        // The drained first entry now resolves as STALE, and only the newer code is handed out by
        // the next drain.
        assertEquals(VerificationRegistry.VerificationState.STALE, registry.resolve(first.get(0)));
        List<VerificationRegistry.VerificationEntry> second = registry.drain();
        assertEquals("222222", second.get(0).code);
        assertTrue(registry.drain().isEmpty());
        // The current entry resolves ACTIVE once; resolving it again gives STALE, so each answer
        // is acted on only once.
        assertEquals(VerificationRegistry.VerificationState.ACTIVE, registry.resolve(second.get(0)));
        assertEquals(VerificationRegistry.VerificationState.STALE, registry.resolve(second.get(0)));
    }

    @Test
    void speechToTextFollowsTheModeAndTheEvent() throws Exception {
        try (TestServer t = TestServer.start()) {
            StandInPlayer alice = t.server.join("Alice");
            StandInPlayer bob = t.server.join("Bob");
            t.relay.connect("Alice");
            t.await("connected", () -> chatHas(alice, "you are connected"));
            t.server.runSync(() -> {
                // The listener is registered on the server thread; it cancels any line containing
                // "secret" and upper-cases the rest, showing that the event's text can be
                // rewritten.
                t.server.getPluginManager().registerEvents(new Listener() {
                    @EventHandler
                    public void on(VcmcSpeechToTextEvent event) {
                        if (event.getText().contains("secret")) event.setCancelled(true);
                        else event.setText(event.getText().toUpperCase());
                    }
                }, t.plugin);
                t.plugin.setSpeechToTextMode("chat");
            });
            // Changing the mode reaches the relay only through the next heartbeat's roomSettings,
            // so that heartbeat is polled.
            t.await("speech-to-text on at the relay", () -> {
                JsonObject beat = t.relay.lastHeartbeat(t.plugin.getCurrentRoomId());
                return beat.getAsJsonObject("roomSettings").get("speechToText").getAsBoolean();
            });
            t.relay.say("Alice", "hello there");
            t.relay.say("Alice", "my secret");
            t.relay.say("Alice", "bye");
            t.await("chat lines", () -> chatHas(bob, "<Alice> BYE"));
            // After the last line shows up, 30 more ticks pass so that a repeated delivery of an
            // earlier line would also be visible.
            t.server.awaitTicks(30);
            assertEquals(1, bob.chat().stream().filter(l -> l.contains("<Alice> HELLO THERE")).count(), "acked, shown once");
            assertFalse(chatHas(bob, "SECRET") || chatHas(bob, "secret"));

            t.server.runSync(() -> t.plugin.setSpeechToTextMode("actionbar"));
            t.relay.say("Alice", "next");
            // In actionbar mode the line is "name: text"; in title mode the name is the title and
            // the text the subtitle.
            t.await("action bar", () -> "Alice: NEXT".equals(bob.actionBar()));
            t.server.runSync(() -> t.plugin.setSpeechToTextMode("title"));
            t.relay.say("Alice", "last");
            t.await("title", () -> "Alice".equals(bob.title()) && "LAST".equals(bob.subtitle()));

            t.server.runSync(() -> t.plugin.setSpeechToTextMode("off"));
            t.await("speech-to-text off at the relay", () -> !t.relay.lastHeartbeat(t.plugin.getCurrentRoomId())
                    .getAsJsonObject("roomSettings").get("speechToText").getAsBoolean());
            // Once the heartbeat turns speech-to-text off, the relay's say throws
            // IllegalStateException.
            assertThrows(IllegalStateException.class, () -> t.relay.say("Alice", "refused"));
        }
    }

    @Test
    void noticesRestartUiActionsAndRoutes() throws Exception {
        try (TestServer t = TestServer.start()) {
            StandInPlayer alice = t.server.join("Alice");
            StandInPlayer bob = t.server.join("Bob");
            t.relay.connect("Alice");
            t.await("connected", () -> chatHas(alice, "you are connected"));
            t.relay.notice("Maintenance at noon");
            t.relay.uiAction("Alice", "open_menu");
            // The notice goes to every player, while the open_menu action opens an inventory only
            // for Alice.
            t.await("notice and menu", () -> chatHas(bob, "Maintenance at noon") && alice.openInventory() != null);
            assertEquals(null, bob.openInventory());

            t.server.setOp("Bob", true);
            t.server.dispatch(bob, "vcmc routes");
            // The op-only routes command prints the routes as JSON keyed by the lower-case name.
            assertTrue(chatHas(bob, "Voice routes: {\"alice\":"), String.join("\n", bob.chat()));

            t.relay.restart(30);
            t.await("restart notice", () -> chatHas(alice, "relay is restarting") && chatHas(bob, "relay is restarting"));
            // 40 ticks pass after a 30-second restart notice, and Alice must still count as
            // connected.
            t.server.awaitTicks(40);
            assertTrue(t.server.callSync(() -> t.plugin.isVoiceConnected(alice)), "kept connected during the grace");
        }
    }

    @Test
    void roomIsSavedAndRegeneratedAfterTenRejections() throws Exception {
        try (TestServer t = TestServer.start()) {
            StandInPlayer alice = t.server.join("Alice");
            String first = t.plugin.getCurrentRoomId();
            t.await("room bound", () -> t.relay.boundToken(first) != null);
            assertEquals(t.plugin.getCurrentRoomToken(), t.relay.boundToken(first));
            // The first room is bound at the relay to the plugin's own token and written to
            // config.yml with it.
            assertSaved(t, first, t.plugin.getCurrentRoomToken());

            // Another token claims TAKEN01 first, so the room and token set below are refused by
            // the relay.
            postHeartbeat(t, "TAKEN01", "someoneelse");
            t.server.setOp("Alice", true);
            t.server.dispatch(alice, "vcmc room TAKEN01 mytoken");
            assertTrue(chatHas(alice, "TAKEN01"));
            assertSaved(t, "TAKEN01", "mytoken");
            // After the refusals the plugin generates a new room, announces its code in chat and
            // saves and binds it, while TAKEN01 stays with the other token.
            t.await("a new room", () -> !"TAKEN01".equals(t.plugin.getCurrentRoomId()));
            String fresh = t.plugin.getCurrentRoomId();
            assertTrue(chatHas(alice, "New room code: " + fresh));
            assertNotEquals(first, fresh);
            assertEquals("someoneelse", t.relay.boundToken("TAKEN01"));
            t.await("new room bound", () -> t.plugin.getCurrentRoomToken().equals(t.relay.boundToken(fresh)));
            assertSaved(t, fresh, t.plugin.getCurrentRoomToken());

            t.server.stop();
            // Heartbeats are counted before and after a 1.5 second pause; an equal count and a
            // closed socket show that both stopped at disable.
            int beats = t.relay.heartbeats(fresh);
            Thread.sleep(1500);
            assertEquals(beats, t.relay.heartbeats(fresh), "no heartbeat after disable");
            assertFalse(t.relay.isPluginSocketOpen(fresh));
        }
    }

    @Test
    void bookOnFirstJoinAndOnCommand() throws Exception {
        try (TestServer t = TestServer.start()) {
            StandInPlayer alice = t.server.join("Alice");
            // The first filled slot holds the starter book; its second page names the room ID and
            // the player.
            BookMeta book = t.server.callSync(() -> (BookMeta) firstItem(alice).getItemMeta());
            assertTrue(book.getPages().get(1).contains(t.plugin.getCurrentRoomId()) && book.getPages().get(1).contains("Alice"));
            t.server.quit(alice);
            t.server.join("Alice");
            // After rejoining, Alice still has been shown only the one item from her first join.
            assertEquals(1, alice.shown("item").size(), "no book for a returning player");

            // With starter books off, Bob gets nothing on join but receives one book from the
            // command.
            t.server.runSync(() -> t.plugin.settingStarterBooks = false);
            StandInPlayer bob = t.server.join("Bob");
            assertTrue(bob.shown("item").isEmpty());
            t.server.dispatch(bob, "book");
            assertTrue(chatHas(bob, "guide book") && bob.shown("item").size() == 1);
        }
    }

    @Test
    void resourcePacksAreServedAndSent() throws Exception {
        try (TestServer t = TestServer.start()) {
            // The pack server is created after start-up, so its manager is awaited before anyone
            // joins.
            t.await("pack server", () -> t.plugin.getRpManager() != null);
            StandInPlayer alice = t.server.join("Alice");
            t.await("pack sent", () -> alice.resourcePackUrl() != null);
            ResourcePackServer rp = t.plugin.getRpManager();
            assertEquals(rp.selectPackUrl(false).replace("127.0.0.1", "localhost"), alice.resourcePackUrl());
            Set<String> main = download(alice.resourcePackUrl(), alice.resourcePackHash());
            Set<String> svc = download(rp.selectPackUrl(true), rp.selectPackHash(true));
            for (Set<String> pack : List.of(main, svc)) {
                assertTrue(pack.containsAll(List.of("pack.mcmeta", "assets/minecraft/font/vcmc.json", "assets/minecraft/font/default.json")), pack.toString());
            }
            // Only the pack sent to players contains the glyph texture; the service pack has the
            // font files without it.
            assertTrue(main.contains("assets/minecraft/textures/font/glyph_e7.png"));
            assertFalse(svc.contains("assets/minecraft/textures/font/glyph_e7.png"));

            int port = URI.create(rp.selectPackUrl(false)).getPort();
            t.server.stop();
            // After stop, connecting to the pack port throws, so the server no longer listens.
            assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close(), "pack server stopped");
        }
    }

    @Test
    void startUpFinishingAfterDisableLeavesNoPackServer() throws Exception {
        TestServer t = TestServer.start();
        String config = Files.readString(new File(t.dir, "plugins/VCMC/config.yml").toPath(), StandardCharsets.UTF_8);
        // (?s) lets .* span lines, so the whole config is replaced by the digits following
        // "rp-port: " at the start of a line.
        int port = Integer.parseInt(config.replaceAll("(?s).*\\nrp-port: (\\d+).*", "$1"));
        t.close();
        new DeferredStartup(t.plugin, t.plugin.getCurrentRoomId()).run(); // the async end of onEnable, finishing late
        // The manager is still set after the late start-up, yet nothing listens on the configured
        // port.
        assertNotNull(t.plugin.getRpManager());
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
    }

    @Test
    void updateCheckTellsOnlineAdminsOfANewerVersionOnly() throws Exception {
        // A one-element array lets the handler serve a version the test changes later.
        String[] latest = {"0.9.0"};
        AtomicInteger served = new AtomicInteger();
        // Port 0 picks a free port, which is then read back into the URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/version.txt", exchange -> {
            byte[] body = latest[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            served.incrementAndGet();
        });
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/version.txt";
        // The config rewrite turns the empty update-check URL into the local server's URL.
        try (TestServer t = TestServer.start(c -> c.replace("update-check-url: \"\"", "update-check-url: \"" + url + "\""))) {
            // One request is made during start-up.
            t.await("the check at start", () -> served.get() == 1);
            t.server.setOp("Alice", true);
            StandInPlayer alice = t.server.join("Alice");
            StandInPlayer bob = t.server.join("Bob");
            // The second check reads 0.9.0, which is not newer than 1.0.0, so nobody is told.
            t.server.runSync(() -> new UpdateChecker(t.plugin).start());
            t.await("the older version read", () -> served.get() == 2);
            latest[0] = "1.4.2";
            t.server.runSync(() -> new UpdateChecker(t.plugin).start());
            t.await("the newer version told", () -> chatHas(alice, "is available"));
            // With 1.4.2 served, the op gets exactly one line naming both versions, and the non-op
            // Bob gets none.
            assertEquals(List.of("VCMC 1.4.2 is available (this server runs 1.0.0)."),
                    alice.chat().stream().filter(line -> line.contains("is available")).toList());
            assertFalse(chatHas(bob, "is available"));
        } finally {
            http.stop(0);
        }
    }

    @Test
    void audioNodeIsAdvertisedInTheHeartbeatOnlyWithAValidUrl() throws Exception {
        for (String url : new String[] {"wss://node.localhost/voice", "ftp://node.localhost/voice"}) {
            // The rewrite enables the audio-node block with a name and the URL under test.
            try (TestServer t = TestServer.start(c -> c.replace("  enabled: false\n  name: \"\"\n  url: \"\"",
                    "  enabled: true\n  name: \"Node A\"\n  url: \"" + url + "\""))) {
                String room = t.plugin.getCurrentRoomId();
                t.await("a heartbeat", () -> t.relay.lastHeartbeat(room) != null);
                JsonObject node = t.relay.lastHeartbeat(room).getAsJsonObject("audioNode");
                // The wss URL is advertised as a name and url object, while the ftp one leaves
                // audioNode out of the heartbeat.
                assertEquals(url.startsWith("wss") ? "{\"name\":\"Node A\",\"url\":\"" + url + "\"}" : null,
                        node == null ? null : node.toString());
            }
        }
    }

    private static ItemStack firstItem(StandInPlayer player) {
        // Returns the first non-empty slot, or null for an empty inventory.
        for (int i = 0; i < player.getInventory().getSize(); i++) {
            if (player.getInventory().getItem(i) != null) return player.getInventory().getItem(i);
        }
        return null;
    }

    private static void assertSaved(TestServer t, String room, String token) throws IOException {
        String config = Files.readString(new File(t.dir, "plugins/VCMC/config.yml").toPath(), StandardCharsets.UTF_8);
        // A plain text search is enough: the room line must match exactly and the token must
        // appear somewhere in the file.
        assertTrue(config.contains("vcmc-room-id: " + room) && config.contains(token), config);
    }

    private static void postHeartbeat(TestServer t, String room, String token) throws IOException {
        // Claims a room for another token by posting an empty JSON body with the token header, the
        // way a plugin heartbeat does.
        HttpURLConnection conn = (HttpURLConnection) URI.create(t.relay.url() + "/coords/" + room).toURL().openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("x-vcmc-token", token);
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, conn.getResponseCode());
    }

    // Downloads a pack, checks its SHA-1 and returns its entry names.
    private static Set<String> download(String url, String sha1) throws Exception {
        byte[] zip;
        try (InputStream in = URI.create(url).toURL().openStream()) {
            zip = in.readAllBytes();
        }
        // HexFormat writes lower-case hex, so the hash passed in must be lower-case too.
        assertEquals(sha1, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(zip)));
        Set<String> names = new HashSet<>();
        // Reads the entry names without extracting any contents.
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        return names;
    }
}
