// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

// plugin.yml: name, version, main, commands, permissions, depend, softdepend.
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final Map<String, Object> permissions = new LinkedHashMap<>();
    private final List<String> depend = new ArrayList<>();
    private final List<String> softDepend = new ArrayList<>();

    public PluginDescriptionFile(String name, String version, String mainClass) {
        this.name = name;
        this.version = version;
        this.main = mainClass;
    }

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Object loaded = new Yaml().load(stream);
        if (!(loaded instanceof Map<?, ?> map)) throw new IllegalArgumentException("plugin.yml is not a map");
        name = required(map, "name");
        version = required(map, "version");
        main = required(map, "main");
        // Spaces pass this check and are kept in the name here, whereas Bukkit turns them into
        // underscores for getName; Bukkit also throws its checked InvalidDescriptionException
        // where this stub throws IllegalArgumentException.
        if (!name.matches("[A-Za-z0-9 _.-]+")) throw new IllegalArgumentException("name '" + name + "' contains invalid characters.");
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((k, v) -> commands.put(String.valueOf(k),
                v instanceof Map<?, ?> m ? (Map<String, Object>) m : new LinkedHashMap<>()));
        }
        if (map.get("permissions") instanceof Map<?, ?> perms) perms.forEach((k, v) -> permissions.put(String.valueOf(k), v));
        if (map.get("depend") instanceof List<?> list) list.forEach(d -> depend.add(String.valueOf(d)));
        if (map.get("softdepend") instanceof List<?> list) list.forEach(d -> softDepend.add(String.valueOf(d)));
    }

    private static String required(Map<?, ?> map, String key) {
        Object value = map.get(key);
        if (value == null) throw new IllegalArgumentException(key + " is not defined in plugin.yml");
        return value.toString();
    }

    public String getName() { return name; }

    public String getVersion() { return version; }

    public String getMain() { return main; }

    public String getFullName() { return name + " v" + version; }

    public Map<String, Map<String, Object>> getCommands() { return commands; }

    public Map<String, Object> getPermissions() { return permissions; }

    public List<String> getDepend() { return depend; }

    public List<String> getSoftDepend() { return softDepend; }
}
