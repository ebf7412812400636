// Stand-in for the Paper server (org.bukkit API): only what xBackup and bStats call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration read from and written to YAML with snakeyaml, keeping the comments of each key. */
public class YamlConfiguration extends MemorySection {

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();
    private final MemorySection defaults = new MemorySection() {};
    private final Yaml yaml;
    /** Reads the values; {@link #yaml} reads the comments, as nodes. */
    private final Yaml values = new Yaml(new SafeConstructor(new LoaderOptions()));

    public YamlConfiguration() {
        LoaderOptions loader = new LoaderOptions();
        loader.setProcessComments(true);
        // Only the alias limit is raised here, so snakeyaml's default code point limit still
        // holds; Bukkit also raises that limit to Integer.MAX_VALUE.
        loader.setMaxAliasesForCollections(Integer.MAX_VALUE);
        DumperOptions dumper = new DumperOptions();
        dumper.setProcessComments(true);
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        dumper.setWidth(Integer.MAX_VALUE);
        dumper.setSplitLines(false);
        this.yaml = new Yaml(new SafeConstructor(loader), new Representer(dumper), dumper, loader);
    }

    @Override
    protected MemorySection defaults() {
        return defaults;
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    /** Reads a file; one that is missing or unreadable gives an empty configuration, with a logged warning. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (java.nio.file.NoSuchFileException missing) {
            // A missing file is an empty configuration.
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** Replaces this configuration's keys with the text's; the text's comments come along. */
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object values;
        Node node;
        try {
            // The values come from a second parser built with snakeyaml's default LoaderOptions,
            // so its alias and code point limits apply to every load in this stub; Bukkit reads
            // with one parser whose alias and code point limits are both raised to
            // Integer.MAX_VALUE.
            values = this.values.load(contents);
            node = yaml.compose(new StringReader(contents));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        } catch (ClassCastException e) {
            throw new InvalidConfigurationException("Top level is not a Map.", e);
        }
        if (values != null && !(values instanceof Map<?, ?>)) {
            throw new InvalidConfigurationException("Top level is not a Map.", null);
        }
        map.clear();
        options.setHeader(List.of());
        if (values == null) return;
        read(this, (Map<?, ?>) values, node instanceof MappingNode mapping ? mapping : null);
        // The header: the comments above the first key, up to the first blank line.
        if (!map.isEmpty()) {
            Entry first = map.values().iterator().next();
            int blank = first.comments.indexOf(null);
            if (blank > 0) {
                options.setHeader(first.comments.subList(0, blank));
                first.comments = new ArrayList<>(first.comments.subList(blank + 1, first.comments.size()));
            }
        }
    }

    private static void read(MemorySection section, Map<?, ?> values, MappingNode node) {
        for (Map.Entry<?, ?> value : values.entrySet()) {
            String key = String.valueOf(value.getKey());
            if (value.getValue() instanceof Map<?, ?> nested) {
                MemorySection child = (MemorySection) section.createSection(key);
                read(child, nested, tuple(node, key).map(t -> t.getValueNode())
                        .filter(MappingNode.class::isInstance).map(MappingNode.class::cast).orElse(null));
            } else {
                // A key with no value is not kept, as a removed key.
                section.set(key, value.getValue());
            }
            Optional<NodeTuple> tuple = tuple(node, key);
            if (tuple.isPresent() && section.isSet(key)) {
                section.setComments(key, lines(tuple.get().getKeyNode().getBlockComments()));
                List<String> inline = new ArrayList<>(lines(tuple.get().getKeyNode().getInLineComments()));
                inline.addAll(lines(tuple.get().getValueNode().getInLineComments()));
                section.setInlineComments(key, inline);
            }
        }
    }

    private static Optional<NodeTuple> tuple(MappingNode node, String key) {
        if (node == null) return Optional.empty();
        return node.getValue().stream()
                .filter(t -> t.getKeyNode() instanceof ScalarNode scalar && scalar.getValue().equals(key))
                .findFirst();
    }

    private static List<String> lines(List<CommentLine> comments) {
        List<String> lines = new ArrayList<>();
        if (comments == null) return lines;
        for (CommentLine line : comments) {
            if (line.getCommentType() == CommentType.BLANK_LINE) {
                lines.add(null);
            } else {
                String text = line.getValue();
                lines.add(text.startsWith(" ") ? text.substring(1) : text);
            }
        }
        return lines;
    }

    /** This configuration as YAML, with the header and every key's comments. */
    public String saveToString() {
        MappingNode node = write(this, options.copyDefaults() ? defaults : null);
        List<String> header = options.getHeader();
        if (!header.isEmpty() && !node.getValue().isEmpty()) {
            Node firstKey = node.getValue().get(0).getKeyNode();
            List<CommentLine> comments = new ArrayList<>(comments(header));
            List<CommentLine> own = firstKey.getBlockComments() == null ? List.of() : firstKey.getBlockComments();
            // One blank line parts the header from the first key.
            if (own.isEmpty() || own.get(0).getCommentType() != CommentType.BLANK_LINE) {
                comments.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
            }
            comments.addAll(own);
            firstKey.setBlockComments(comments);
        }
        if (node.getValue().isEmpty()) {
            StringBuilder text = new StringBuilder();
            for (String line : header) text.append(line == null ? "" : "# " + line).append('\n');
            return text.toString();
        }
        StringWriter out = new StringWriter();
        yaml.serialize(node, out);
        return out.toString();
    }

    private MappingNode write(MemorySection section, MemorySection defaultsHere) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (Map.Entry<String, Entry> e : section.mapEntries().entrySet()) {
            tuples.add(tuple(e.getKey(), e.getValue().value, e.getValue().comments, e.getValue().inline,
                    defaultsHere == null ? null : defaultsHere.getConfigurationSection(e.getKey())));
        }
        if (defaultsHere != null) {
            for (Map.Entry<String, Entry> e : defaultsHere.mapEntries().entrySet()) {
                if (!section.isSet(e.getKey())) {
                    tuples.add(tuple(e.getKey(), e.getValue().value, e.getValue().comments, e.getValue().inline, null));
                }
            }
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    private NodeTuple tuple(String key, Object value, List<String> comments, List<String> inline, Object defaultsHere) {
        Node keyNode = yaml.represent(key);
        Node valueNode = value instanceof MemorySection child
                ? write(child, defaultsHere instanceof MemorySection d ? d : null)
                : yaml.represent(value);
        if (!comments.isEmpty()) keyNode.setBlockComments(comments(comments));
        if (!inline.isEmpty()) {
            List<CommentLine> lines = new ArrayList<>();
            for (String line : inline) lines.add(new CommentLine(null, null, " " + line, CommentType.IN_LINE));
            (valueNode instanceof MappingNode ? keyNode : valueNode).setInLineComments(lines);
        }
        return new NodeTuple(keyNode, valueNode);
    }

    private static List<CommentLine> comments(List<String> lines) {
        List<CommentLine> out = new ArrayList<>();
        for (String line : lines) {
            out.add(line == null
                    ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                    : new CommentLine(null, null, line.isEmpty() ? "" : " " + line, CommentType.BLOCK));
        }
        return out;
    }
}
