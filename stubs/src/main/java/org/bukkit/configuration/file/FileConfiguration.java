// Stand-in for the Paper server API: a YAML file's values by dotted path, read with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

    private final Map<?, ?> root;
    /** Consulted by the getters that take no default of their own. */
    private final FileConfiguration defaults;

    public FileConfiguration(Reader yaml, FileConfiguration defaults) {
        Map<?, ?> loaded = yaml == null ? null : new Yaml().load(yaml);
        this.root = loaded == null ? Map.of() : loaded;
        this.defaults = defaults;
    }

    /** The value at the path, else the defaults' value, else null. */
    public Object get(String path) {
        Object value = find(path);
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    public String getString(String path, String def) {
        Object value = find(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path, int def) { return find(path) instanceof Number n ? n.intValue() : def; }

    public long getLong(String path, long def) { return find(path) instanceof Number n ? n.longValue() : def; }

    public boolean getBoolean(String path, boolean def) { return find(path) instanceof Boolean b ? b : def; }

    /** Empty, never null, when the path holds no list. */
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            values.stream().filter(Objects::nonNull).forEach(v -> list.add(v.toString()));
        }
        return list;
    }

    private Object find(String path) {
        Object node = root;
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) return null;
            node = map.get(part);
        }
        return node;
    }
}
