// Stand-in for the Paper server: a world, kept as its folder in the server folder.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.Chunk;
import org.bukkit.World;

/**
 * A world folder. Its chunks are those its region files hold; saving writes nothing the folder lacks, as the
 * stand-in keeps no world in memory, and says so on the console with the autosave flag it found.
 */
final class LocalWorld implements World {

    private static final Pattern REGION = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");
    private static final Logger LOG = Logger.getLogger("");

    private final Path folder;
    private volatile boolean autoSave = true;

    LocalWorld(Path folder) {
        this.folder = folder;
    }

    @Override
    public String getName() {
        return folder.getFileName().toString();
    }

    @Override
    public File getWorldFolder() {
        return folder.toFile();
    }

    @Override
    public boolean isAutoSave() {
        return autoSave;
    }

    @Override
    public void setAutoSave(boolean value) {
        autoSave = value;
    }

    @Override
    public void save(boolean flush) {
        LOG.info("Saved world " + getName() + " (autosave " + (autoSave ? "on" : "off") + ")");
    }

    /** The chunks present in the region files of the world's region folder. */
    @Override
    public Chunk[] getLoadedChunks() {
        List<Chunk> chunks = new ArrayList<>();
        Path regions = folder.resolve("region");
        if (!Files.isDirectory(regions)) return new Chunk[0];
        try (Stream<Path> files = Files.list(regions)) {
            for (Path file : files.toList()) {
                Matcher name = REGION.matcher(file.getFileName().toString());
                if (!name.matches() || Files.size(file) < 4096) continue;
                int regionX = Integer.parseInt(name.group(1));
                int regionZ = Integer.parseInt(name.group(2));
                try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r")) {
                    // The first 4 KiB locate the region's 32x32 chunks; a zero entry is a chunk never written.
                    for (int i = 0; i < 1024; i++) {
                        if (in.readInt() != 0) {
                            int x = regionX * 32 + (i & 31);
                            int z = regionZ * 32 + (i >> 5);
                            chunks.add(new Loaded(x, z));
                        }
                    }
                }
            }
        } catch (IOException e) {
            LOG.warning("Couldn't read the region files of " + getName() + ": " + e.getMessage());
        }
        return chunks.toArray(Chunk[]::new);
    }

    private record Loaded(int getX, int getZ) implements Chunk {
    }
}
