package co.callavan.xbackup.remote;

import co.callavan.xbackup.restore.Restore;
import co.callavan.xbackup.store.Backend;
import co.callavan.xbackup.store.Hash;
import co.callavan.xbackup.store.LocalBackend;
import co.callavan.xbackup.store.Pack;
import co.callavan.xbackup.store.RegionLayout;
import co.callavan.xbackup.store.Repository;
import co.callavan.xbackup.store.Sizes;
import co.callavan.xbackup.store.Tree;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Reading a remote's repository on this machine: its metadata is downloaded into a scratch
 * folder and opened there, and then only the packs a restore needs follow.
 */
public final class Fetch {

    private Fetch() {
    }

    /**
     * Downloads the remote's config, index, pins, snapshots and the packs holding its trees into
     * {@code scratch}, and opens the repository there.
     */
    public static Repository metadata(Backend remote, Path scratch, Consumer<String> progress) throws IOException {
        if (!Repository.exists(remote)) {
            throw new NoSuchFileException("There's no backup repository in " + remote.describe() + ".");
        }
        Files.createDirectories(scratch);
        LocalBackend local = new LocalBackend(scratch);
        List<Backend.FileInfo> wanted = new ArrayList<>();
        Map<String, Long> sizes = new HashMap<>();
        for (Backend.FileInfo file : remote.list("")) {
            String name = file.name();
            sizes.put(name, file.size());
            if (name.equals("config") || name.startsWith("index/") || name.startsWith("keep/")
                    || name.startsWith("snapshots/")) {
                wanted.add(file);
            }
        }
        // Whatever an earlier run left here that the remote no longer has would read as its own.
        for (Backend.FileInfo file : local.list("")) {
            if (!sizes.containsKey(file.name())) {
                local.delete(file.name());
            }
        }
        download(remote, local, wanted, progress);
        Repository repository = Repository.open(local, scratch.resolveSibling(scratch.getFileName() + "-temp"), false);
        // Trees and region layouts go in packs of their own, so these are the metadata packs.
        Set<Hash> packs = new LinkedHashSet<>();
        repository.index().forEach(located -> {
            if (located.entry().type().isMetadata()) {
                packs.add(located.pack());
            }
        });
        download(remote, local, files(packs, sizes), progress);
        return repository;
    }

    /** Downloads into {@code repository} the packs that restoring {@code items} reads. */
    public static void data(Backend remote, Repository repository, List<Restore.Item> items,
                            Consumer<String> progress) throws IOException {
        Set<Hash> blobs = new HashSet<>();
        Set<Hash> walked = new HashSet<>();
        for (Restore.Item item : items) {
            blobs(repository, item.node(), blobs, walked);
        }
        Set<Hash> packs = new LinkedHashSet<>();
        for (Hash blob : blobs) {
            var located = repository.index().find(blob);
            // A blob no pack holds is for the restore to report.
            if (located != null) {
                packs.add(located.pack());
            }
        }
        Map<String, Long> sizes = new HashMap<>();
        for (Backend.FileInfo file : remote.list("data/")) {
            sizes.put(file.name(), file.size());
        }
        download(remote, repository.backend(), files(packs, sizes), progress);
    }

    /** Every blob below {@code node}: its data, or a region's chunks, or a folder's entries'. */
    private static void blobs(Repository repository, Tree.Node node, Set<Hash> blobs, Set<Hash> walked)
            throws IOException {
        switch (node.kind()) {
            case FILE, SQLITE -> blobs.addAll(node.blobs());
            case REGION -> {
                if (walked.add(node.ref())) {
                    RegionLayout layout = repository.region(node.ref());
                    for (int chunk = 0; chunk < RegionLayout.CHUNKS; chunk++) {
                        if (layout.blob(chunk) != null) {
                            blobs.add(layout.blob(chunk));
                        }
                    }
                }
            }
            case DIR -> {
                if (walked.add(node.ref())) {
                    for (Tree.Node child : repository.tree(node.ref()).nodes()) {
                        blobs(repository, child, blobs, walked);
                    }
                }
            }
            default -> {
            }
        }
    }

    /** The pack files, with the sizes the remote lists; a pack it doesn't list is asked for anyway. */
    private static List<Backend.FileInfo> files(Set<Hash> packs, Map<String, Long> sizes) {
        List<Backend.FileInfo> files = new ArrayList<>();
        for (Hash pack : packs) {
            String name = Pack.fileName(pack);
            files.add(new Backend.FileInfo(name, sizes.getOrDefault(name, -1L)));
        }
        return files;
    }

    /**
     * Copies the files this side doesn't have at their size. A pack must hash to its name, and
     * every file must arrive whole.
     */
    private static void download(Backend remote, Backend local, List<Backend.FileInfo> files,
                                 Consumer<String> progress) throws IOException {
        Map<String, Long> have = new HashMap<>();
        for (Backend.FileInfo file : local.list("")) {
            have.put(file.name(), file.size());
        }
        List<Backend.FileInfo> missing = new ArrayList<>();
        long bytes = 0;
        for (Backend.FileInfo file : files) {
            if (!have.containsKey(file.name()) || (file.size() >= 0 && have.get(file.name()) != file.size())) {
                missing.add(file);
                bytes += Math.max(0, file.size());
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        progress.accept("Downloading " + missing.size() + " files (" + Sizes.format(bytes) + ")...");
        for (Backend.FileInfo file : missing) {
            byte[] body;
            try (InputStream in = remote.get(file.name())) {
                body = in.readAllBytes();
            }
            if (file.size() >= 0 && body.length != file.size()) {
                throw new IOException(file.name() + " on " + remote.describe() + " came " + body.length
                        + " bytes long, not " + file.size() + ".");
            }
            Hash pack = Pack.idOf(file.name());
            if (pack != null && !Hash.sha256(body).equals(pack)) {
                throw new IOException(file.name() + " on " + remote.describe()
                        + " is damaged: its content doesn't match its name.");
            }
            local.put(file.name(), body);
        }
    }
}
