// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;

// YAML through SnakeYAML, as Bukkit does.
public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(Integer.MAX_VALUE);
        return new Yaml(new LoaderOptions(), options);
    }

    @Override public String saveToString() {
        String dump = yaml().dump(toMap());
        return dump.equals("{}\n") ? "" : dump;
    }

    @Override public void loadFromString(String contents) {
        map.clear();
        Object input;
        try {
            input = yaml().load(contents);
        } catch (RuntimeException e) {
            // Bukkit throws its checked InvalidConfigurationException here; this stub throws
            // IllegalArgumentException, and loadConfiguration catches that instead.
            throw new IllegalArgumentException("Invalid YAML: " + e.getMessage(), e);
        }
        if (input == null) return;
        if (!(input instanceof Map<?, ?> values)) throw new IllegalArgumentException("Top level is not a Map.");
        values.forEach((k, v) -> set(String.valueOf(k), v));
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | java.nio.file.NoSuchFileException ignored) {
        } catch (IOException | IllegalArgumentException ex) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            for (int n; (n = reader.read(buf)) > 0; ) sb.append(buf, 0, n);
            config.loadFromString(sb.toString());
        } catch (IOException | IllegalArgumentException ex) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }
}
