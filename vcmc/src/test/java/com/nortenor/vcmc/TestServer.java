/*
 * Builds a complete server for one test: a temporary server folder, a RelayStandIn on a free port,
 * and the plug-in's config.yml copied from the compiled classes with free ports written in. Any
 * extra plug-ins load before VCMC, then the server starts. Tests poll conditions on the main
 * thread through await, and close shuts the server and relay down and removes the folder.
 */
package com.nortenor.vcmc;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import org.bukkit.plugin.java.JavaPlugin;
import standin.paper.StandInServer;
import standin.relay.RelayStandIn;

/** The plug-in as the stand-in server loads it, with the relay stand-in, on free ports of this machine. */
final class TestServer implements AutoCloseable {
    final File dir;
    final RelayStandIn relay;
    final StandInServer server;
    final VCMCPlugin plugin;

    private TestServer(UnaryOperator<String> configEdit, JavaPlugin... standIns) throws Exception {
        dir = Files.createTempDirectory("vcmc-test").toFile();
        relay = RelayStandIn.start(0);
        // Set before the plug-in loads, so this is the relay URL the plug-in reads.
        System.setProperty("vcmc.relayUrl", relay.url());
        File pluginDir = new File(dir, "plugins/VCMC");
        pluginDir.mkdirs();
        // Points to the compiled classes folder. config.yml is read from there, and the same
        // folder is loaded as the plug-in.
        File classes = new File(VCMCPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The default ports are replaced first and configEdit runs on the result, so a test's edit
        // already sees the free ports.
        String config = configEdit.apply(Files.readString(new File(classes, "config.yml").toPath(), StandardCharsets.UTF_8)
                .replace("rp-port: 25580", "rp-port: " + freeTcpPort())
                .replace("port: 24455", "port: " + freeUdpPort()));
        Files.writeString(new File(pluginDir, "config.yml").toPath(), config, StandardCharsets.UTF_8);
        server = new StandInServer(dir);
        for (JavaPlugin standIn : standIns) {
            // Extra plug-ins are loaded before VCMC. Each is named after its class without
            // StandIn, so FloodgateStandIn becomes Floodgate.
            server.loadBuiltinPlugin(standIn, standIn.getClass().getSimpleName().replace("StandIn", ""), "stand-in");
        }
        plugin = (VCMCPlugin) server.loadPlugin(classes);
        server.start();
    }

    static TestServer start(JavaPlugin... standIns) throws Exception {
        return new TestServer(UnaryOperator.identity(), standIns);
    }

    /** Starts with the test's own change to config.yml. */
    static TestServer start(UnaryOperator<String> configEdit, JavaPlugin... standIns) throws Exception {
        return new TestServer(configEdit, standIns);
    }

    /** Waits up to ten seconds (200 ticks) for the condition, checked on the main thread. */
    void await(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (System.nanoTime() < end) {
            // The condition runs on the server's main thread through callSync, and one tick passes
            // between checks.
            if (server.callSync(condition::getAsBoolean)) return;
            server.awaitTicks(1);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    @Override
    public void close() {
        // The server stops before the relay.
        server.stop();
        relay.stop();
        try (var files = Files.walk(dir.toPath())) {
            // Reverse order puts each path after its children, so files are deleted before the
            // folders that hold them.
            files.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            // a leftover temporary folder does no harm
        }
    }

    private static int freeTcpPort() throws IOException {
        // Port 0 lets the system choose an unused port. The socket closes at once, leaving that
        // port for the plug-in.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static int freeUdpPort() throws IOException {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
