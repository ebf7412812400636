// Stand-in for the Paper server (org.bukkit API): only what xBackup and bStats call.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section kept in memory: its keys in order, each with its value and comments. */
public class MemorySection implements ConfigurationSection {

    /** One key's value and comments. */
    public static final class Entry {
        public Object value;
        public List<String> comments = List.of();
        public List<String> inline = List.of();

        Entry(Object value) {
            this.value = value;
        }
    }

    protected final Map<String, Entry> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String path;

    /** A root section. */
    protected MemorySection() {
        this.root = this;
        this.path = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    /** The root's defaults, or null. */
    protected MemorySection defaults() {
        return root == this ? null : root.defaults();
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // Only this section's own keys are listed in this stub; Bukkit also adds the defaults'
        // keys when the root's copyDefaults option is on.
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Entry> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue().value instanceof MemorySection child) {
                for (String sub : child.getKeys(true)) keys.add(e.getKey() + "." + sub);
            }
        }
        return keys;
    }

    @Override
    public String getCurrentPath() {
        return path;
    }

    /** The entry at a path, or null. */
    protected Entry entry(String path) {
        // Paths are always split at a fixed '.', whereas Bukkit splits at the separator set in the
        // configuration's options, which defaults to '.'.
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        Entry first = map.get(path.substring(0, dot));
        return first != null && first.value instanceof MemorySection child ? child.entry(path.substring(dot + 1)) : null;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        // This stub never counts a value that only the defaults hold, while Bukkit's isSet reports
        // whether get finds a value at all when copyDefaults is on.
        return entry(path) != null;
    }

    @Override
    public Object get(String path) {
        // An empty path looks up the key "" here and so gives null, unlike Bukkit, which returns
        // the section itself.
        Entry entry = entry(path);
        if (entry != null) return entry.value;
        MemorySection defaults = defaults();
        if (defaults == null) return null;
        String full = this.path.isEmpty() ? path : this.path + "." + path;
        return defaults.get(full);
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            Entry first = map.get(head);
            MemorySection child;
            if (first != null && first.value instanceof MemorySection section) {
                child = section;
            } else if (value == null) {
                return;
            } else {
                child = (MemorySection) createSection(head);
            }
            child.set(path.substring(dot + 1), value);
            return;
        }
        if (value == null) {
            map.remove(path);
            return;
        }
        if (value instanceof Map<?, ?> values) {
            MemorySection section = (MemorySection) createSection(path);
            values.forEach((k, v) -> section.set(String.valueOf(k), v));
            return;
        }
        Entry entry = map.get(path);
        if (entry == null) {
            map.put(path, new Entry(value));
        } else {
            // A key that is set again keeps its comments.
            entry.value = value;
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        MemorySection parent = this;
        if (dot >= 0) {
            Object at = get(path.substring(0, dot));
            parent = at instanceof MemorySection section ? section
                    : (MemorySection) createSection(path.substring(0, dot));
            path = path.substring(dot + 1);
        }
        MemorySection section = new MemorySection(parent, path);
        Entry entry = parent.map.get(path);
        if (entry == null) {
            parent.map.put(path, new Entry(section));
        } else {
            entry.value = section;
        }
        return section;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public void addDefault(String path, Object value) {
        MemorySection defaults = root.defaults();
        if (defaults == null) throw new UnsupportedOperationException("this configuration holds no defaults");
        defaults.set(this.path.isEmpty() ? path : this.path + "." + path, value);
    }

    @Override
    public void setComments(String path, List<String> comments) {
        Entry entry = entry(path);
        if (entry != null) entry.comments = comments == null ? List.of() : new ArrayList<>(comments);
    }

    @Override
    public void setInlineComments(String path, List<String> comments) {
        Entry entry = entry(path);
        if (entry != null) entry.inline = comments == null ? List.of() : new ArrayList<>(comments);
    }

    /** This section's own keys and entries, in order. */
    public Map<String, Entry> mapEntries() {
        return map;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "']";
    }
}
