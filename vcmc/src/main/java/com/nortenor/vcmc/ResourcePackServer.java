/*
 * Builds two resource-pack zips in the plugin data folder, serves them from a built-in HTTP
 * server, and exposes their URLs and SHA-1 hashes. start does all the work in order: build the
 * plain and svc zips, hash each, register one path per zip, then set the URLs. The URL fields
 * start empty and are set only after the server has started. The svc variant uses the no-icons
 * font for both font entries.
 */
package com.nortenor.vcmc;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ResourcePackServer {

    private final VCMCPlugin plugin;
    private HttpServer server;
    private String packUrl = "";
    private String packHash = "";
    private String svcPackUrl = "";
    private String svcPackHash = "";
    private int port;

    public ResourcePackServer(VCMCPlugin plugin) {
        this.plugin = plugin;
        // The port is read once from rp-port (default 25580) and shared by the server and both
        // URLs.
        this.port = plugin.getConfig().getInt("rp-port", 25580);
    }

    public void start(String host) {
        try {
            File packZip = buildPackZip(false);
            File svcPackZip = buildPackZip(true);
            packHash = computeSha1Hex(packZip);
            svcPackHash = computeSha1Hex(svcPackZip);
            startServer(packZip, svcPackZip);
            String configuredHost = plugin.getConfig().getString("rp-host", "").trim();
            String effectiveHost = configuredHost.isEmpty() ? host : configuredHost;
            packUrl = "http://" + effectiveHost + ":" + port + "/vcmc-rp.zip";
            svcPackUrl = "http://" + effectiveHost + ":" + port + "/vcmc-rp-svc.zip";
        } catch (Exception e) {
            plugin.getLogger().severe("[VCMC] Failed to start resource pack server: " + e);
        }
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    public String getPackUrl() { return packUrl; }

    public String selectPackUrl(boolean svc) { return svc ? svcPackUrl : packUrl; }
    public String selectPackHash(boolean svc) { return svc ? svcPackHash : packHash; }

    /**
     * Chooses a bundled font JSON: the no-icons font when {@code noIcons} is set,
     * otherwise the VCMC font or the default font.
     */
    static String fontResourcePath(boolean noIcons, boolean iconsEnabled) {
        if (noIcons) return "rp/no_icons_font.json";
        return iconsEnabled ? "rp/vcmc_font.json" : "rp/default_font.json";
    }

    private File buildPackZip(boolean svc) throws Exception {
        String fileName = svc ? "vcmc-rp-svc.zip" : "vcmc-rp.zip";
        File rpZip = new File(plugin.getDataFolder(), fileName);
        // The folder must exist before the FileOutputStream opens; an existing zip of the same
        // name is overwritten on every build.
        plugin.getDataFolder().mkdirs();

        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(rpZip))) {
            addResource(zip, "rp/pack.mcmeta",
                        "pack.mcmeta");
            addResource(zip, fontResourcePath(svc, true),
                        "assets/minecraft/font/vcmc.json");
            addResource(zip, fontResourcePath(svc, false),
                        "assets/minecraft/font/default.json");
            // The svc pack ships without the icon textures.
            if (!svc) {
                addResource(zip, "rp/glyph_e7.png",
                            "assets/minecraft/textures/font/glyph_e7.png");
                addResource(zip, "rp/vcmc_megaphone.png",
                            "assets/minecraft/textures/font/vcmc_megaphone.png");
            }
            // Locale overrides are added to both packs.
            addLocaleOverrides(zip);
            // The build time written last makes builds from different milliseconds differ in
            // bytes, and so in SHA-1.
            ZipEntry versionEntry = new ZipEntry("vcmc_version.txt");
            zip.putNextEntry(versionEntry);
            zip.write(String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return rpZip;
    }

    /**
     * Bundles Geyser's locale override files into {@code assets/minecraft/lang/}.
     */
    private void addLocaleOverrides(ZipOutputStream zip) throws Exception {
        // Locale overrides live under Geyser-Spigot's folder in the plugins directory.
        File pluginsDir = plugin.getDataFolder().getParentFile();
        // listFiles returns null for a missing folder; that and an empty folder only log a
        // warning, and the pack is still built.
        File overridesDir = new File(pluginsDir, "Geyser-Spigot/locales/overrides");
        File[] files = overridesDir.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".json"));
        if (files == null || files.length == 0) {
            plugin.getLogger().warning("[VCMC] Map locale overrides were not found at " + overridesDir);
            return;
        }
        // Sorted by file name.
        Arrays.sort(files, Comparator.comparing(File::getName));
        for (File f : files) {
            String entry = "assets/minecraft/lang/" + f.getName().toLowerCase(Locale.ROOT);
            addFile(zip, f, entry);
        }
        plugin.getLogger().info("[VCMC] Bundled " + files.length + " map locales into the main Java resource pack.");
    }

    private void addFile(ZipOutputStream zip, File source, String entryName) throws Exception {
        zip.putNextEntry(new ZipEntry(entryName));
        try (InputStream in = new FileInputStream(source)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) >= 0) {
                if (len > 0) zip.write(buf, 0, len);
            }
        }
        zip.closeEntry();
    }

    private void addResource(ZipOutputStream zip, String resourcePath, String entryName) throws Exception {
        // A resource missing from the classpath throws FileNotFoundException and aborts start. The
        // content is fully buffered before the entry opens.
        InputStream in = getClass().getClassLoader().getResourceAsStream(resourcePath);
        if (in == null) throw new FileNotFoundException("Resource not found: " + resourcePath);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) > 0) bos.write(buf, 0, len);
        in.close();

        ZipEntry entry = new ZipEntry(entryName);
        zip.putNextEntry(entry);
        zip.write(bos.toByteArray());
        zip.closeEntry();
    }

    private void startServer(File packZip, File svcPackZip) throws Exception {
        // Binds all interfaces with the system default backlog. Both zips are read into memory
        // once, so requests never reread the files.
        server = HttpServer.create(new InetSocketAddress(port), 0);
        byte[] packBytes = Files.readAllBytes(packZip.toPath());
        byte[] svcBytes = Files.readAllBytes(svcPackZip.toPath());
        serveBytes("/vcmc-rp.zip", packBytes);
        serveBytes("/vcmc-rp-svc.zip", svcBytes);
        server.setExecutor(null);
        server.start();
    }

    private void serveBytes(String path, byte[] body) {
        // Each request gets the whole body with status 200 and a fixed length. A write error, such
        // as an early client close, is swallowed.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/zip");
            exchange.getResponseHeaders().add("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            } catch (Exception ignored) {}
        });
    }

    /**
     * Formats each of the 20 digest bytes as two lowercase hex digits, giving 40 characters.
     */
    private String computeSha1Hex(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) digest.update(buf, 0, len);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
