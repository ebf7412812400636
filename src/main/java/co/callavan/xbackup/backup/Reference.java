package co.callavan.xbackup.backup;

import co.callavan.xbackup.store.CorruptException;
import co.callavan.xbackup.store.Hash;
import co.callavan.xbackup.store.RegionLayout;
import co.callavan.xbackup.store.Repository;
import co.callavan.xbackup.store.Tree;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

// What an earlier read had at a path, so unchanged files and regions can be reused.
//
// Folders are read from the repository as they are asked for, rather than keeping the whole
// previous backup in memory.
interface Reference {

    /**
     * Finds nothing, so every path counts as new. region cannot be reached from a found node and
     * throws.
     */
    Reference NONE = new Reference() {
        public Previous find(String path) {
            return null;
        }

        public RegionLayout region(Hash layout) throws IOException {
            throw new IOException("no reference");
        }
    };

    record Previous(
            Tree.Node node,
            // When the node was read.
            long readAt) {
    }

    /// Returns the node at `path` in the previous copy, or null when there is none (a new file).
    Previous find(String path) throws IOException;

    /**
     * Returns null when the stored layout is corrupt.
     */
    RegionLayout region(Hash layout) throws IOException;

    // Trees are cached by folder path; unreadable ones count as absent.
    static Reference of(Repository repository, Hash root, long readAt) {
        return new Reference() {
            private final Map<String, Tree> folders = new HashMap<>();

            public Previous find(String path) throws IOException {
                // Splits at the last slash: "world/region/r.0.0.mca" is "r.0.0.mca" in folder
                // "world/region". A top-level name has folder "".
                int slash = path.lastIndexOf('/');
                Tree parent = folder(slash < 0 ? "" : path.substring(0, slash));
                Tree.Node node = parent == null ? null : parent.get(path.substring(slash + 1));
                return node == null ? null : new Previous(node, readAt);
            }

            private Tree folder(String path) throws IOException {
                // containsKey rather than get, so a cached null (missing, non-folder or corrupt)
                // is not read again.
                if (folders.containsKey(path)) {
                    return folders.get(path);
                }
                Tree tree;
                if (path.isEmpty()) {
                    tree = read(root);
                } else {
                    int slash = path.lastIndexOf('/');
                    Tree parent = folder(slash < 0 ? "" : path.substring(0, slash));
                    Tree.Node node = parent == null ? null : parent.get(path.substring(slash + 1));
                    // A path that names a file rather than a folder has no tree.
                    tree = node == null ? null
                            : node.kind() == Tree.Kind.DIR
                                    ? read(node.ref()) : null;
                }
                // Past 256 entries the whole cache is cleared. Parents are fetched again through
                // the recursion when needed.
                if (folders.size() > 256) {
                    // Keep the cache small.
                    folders.clear();
                }
                folders.put(path, tree);
                return tree;
            }

            private Tree read(Hash tree) throws IOException {
                try {
                    return repository.tree(tree);
                } catch (CorruptException e) {
                    // A corrupt tree counts as absent, so the files under it are read as new.
                    return null;
                }
            }

            public RegionLayout region(Hash layout) throws IOException {
                try {
                    return repository.region(layout);
                } catch (CorruptException e) {
                    return null;
                }
            }
        };
    }

    // Answers from what was just read, and from `fallback` for everything else.
    static Reference overlay(
            Map<String, Tree.Node> fresh, Map<Hash, RegionLayout> freshRegions,
            long readAt, Reference fallback) {
        return new Reference() {
            public Previous find(String path) throws IOException {
                Tree.Node node = fresh.get(path);
                // A node from the fresh read wins and is dated readAt. Otherwise the fallback
                // answers with its own date.
                return node != null ? new Previous(node, readAt) : fallback.find(path);
            }

            public RegionLayout region(Hash id) throws IOException {
                RegionLayout layout = freshRegions.get(id);
                return layout != null ? layout : fallback.region(id);
            }
        };
    }
}
