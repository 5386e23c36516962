// Stand-in for the Paper (Bukkit) API: Paper is not served by any registry here.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

// A tree of values addressed by dotted paths; the root may carry defaults (FileConfiguration).
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String fullPath;
    private MemorySection defaults;

    protected MemorySection() {
        this.root = this;
        this.fullPath = "";
    }

    private MemorySection(MemorySection root, String fullPath) {
        this.root = root;
        this.fullPath = fullPath;
    }

    public void setDefaults(MemorySection defaults) { root.defaults = defaults; }

    @Override public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(this, "", deep, keys);
        return keys;
    }

    private static void collectKeys(MemorySection section, String prefix, boolean deep, Set<String> out) {
        for (Map.Entry<String, Object> e : section.map.entrySet()) {
            out.add(prefix + e.getKey());
            if (deep && e.getValue() instanceof MemorySection child) collectKeys(child, prefix + e.getKey() + ".", true, out);
        }
    }

    @Override public boolean contains(String path) { return get(path) != null; }

    @Override public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    private Object getDefault(String path) {
        MemorySection defs = root.defaults;
        if (defs == null) return null;
        return defs.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    @Override public Object get(String path) { return get(path, getDefault(path)); }

    @Override public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection section = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.map.get(parts[i]) instanceof MemorySection next)) return def;
            section = next;
        }
        Object result = section.map.get(parts[parts.length - 1]);
        return result == null ? def : result;
    }

    @Override public void set(String path, Object value) {
        MemorySection section = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            if (!(next instanceof MemorySection)) {
                if (value == null) return;
                next = section.createSection(parts[i]);
            }
            section = (MemorySection) next;
        }
        String key = parts[parts.length - 1];
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof Map<?, ?> values) {
            // A Map value becomes a nested section here and replaces whatever the key held;
            // Bukkit's set stores the map itself, and only loading YAML turns maps into sections.
            MemorySection child = (MemorySection) section.createSection(key);
            values.forEach((k, v) -> child.set(String.valueOf(k), v));
        } else {
            section.map.put(key, value);
        }
    }

    @Override public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            ConfigurationSection parent = getConfigurationSection(path.substring(0, dot));
            if (parent == null) parent = createSection(path.substring(0, dot));
            return parent.createSection(path.substring(dot + 1));
        }
        MemorySection child = new MemorySection(root, fullPath.isEmpty() ? path : fullPath + "." + path);
        map.put(path, child);
        return child;
    }

    @Override public ConfigurationSection getConfigurationSection(String path) {
        // When the section exists only in the defaults, this stub returns the defaults' own
        // section object, whereas Bukkit creates a new empty section at that path in this
        // configuration and returns that.
        Object val = get(path, null);
        if (val == null) val = get(path);
        return val instanceof ConfigurationSection section ? section : null;
    }

    @Override public String getString(String path) {
        Object val = get(path);
        return val != null ? val.toString() : null;
    }

    @Override public String getString(String path, String def) {
        Object val = get(path, def);
        return val != null ? val.toString() : def;
    }

    @Override public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override public boolean isInt(String path) { return get(path) instanceof Integer; }

    @Override public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override public double getDouble(String path) {
        return get(path) instanceof Number n ? n.doubleValue() : 0.0;
    }

    @Override public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override public boolean isDouble(String path) { return get(path) instanceof Double; }

    // Plain nested maps, for saving.
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof MemorySection s ? s.toMap() : v));
        return out;
    }

    @Override public String toString() { return getClass().getSimpleName() + "[path='" + fullPath + "']"; }
}
