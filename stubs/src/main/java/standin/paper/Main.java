// Stand-in for the Paper server (Paper is not served by any registry here): the launcher.
//   java -cp <stubs classpath> standin.paper.Main <plugin.jar> [--dir run] [--with voicechat,floodgate,PlaceholderAPI] [--relay PORT]
// Reads console lines from stdin until "stop" or the end of input.
package standin.paper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bukkit.plugin.java.JavaPlugin;

public final class Main {
    private static final Map<String, String> STAND_INS = Map.of(
        "voicechat", "standin.voicechat.VoicechatStandIn",
        "floodgate", "standin.floodgate.FloodgateStandIn",
        "PlaceholderAPI", "standin.papi.PlaceholderApiStandIn");

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        File dir = new File("run");
        List<String> with = new ArrayList<>();
        List<File> plugins = new ArrayList<>();
        int relayPort = -1;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dir" -> dir = new File(args[++i]);
                case "--with" -> with.addAll(List.of(args[++i].split(",")));
                case "--relay" -> relayPort = Integer.parseInt(args[++i]);
                // Plug-in jars come only from the command line, one per argument, whereas Paper
                // loads every plug-in jar it finds in its plugins folder.
                default -> plugins.add(new File(args[i]));
            }
        }
        StandInServer server = new StandInServer(dir);
        for (String name : with) {
            String className = STAND_INS.get(name.trim());
            if (className == null) throw new IllegalArgumentException("Unknown stand-in '" + name + "'; known: " + STAND_INS.keySet());
            JavaPlugin plugin = (JavaPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
            server.loadBuiltinPlugin(plugin, name.trim(), "stand-in");
        }
        Object relay = null;
        Method relayStop = null;
        if (relayPort >= 0) {
            Class<?> relayClass = Class.forName("standin.relay.RelayStandIn");
            relay = relayClass.getMethod("start", int.class).invoke(null, relayPort);
            String url = (String) relayClass.getMethod("url").invoke(relay);
            System.setProperty("vcmc.relayUrl", url);
            server.getLogger().info("Relay stand-in at " + url);
            Method relayConsole = relayClass.getMethod("console", String[].class);
            Object relayObject = relay;
            server.addConsoleHandler("app", words -> {
                try {
                    relayConsole.invoke(relayObject, (Object) words);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                }
            });
            relayStop = relayClass.getMethod("stop");
        }
        for (File plugin : plugins) server.loadPlugin(plugin);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; server.isRunning() && (line = in.readLine()) != null; ) server.console(line);
        server.stop();
        if (relayStop != null) relayStop.invoke(relay);
        System.exit(0);
    }
}
