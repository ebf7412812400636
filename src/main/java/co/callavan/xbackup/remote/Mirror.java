package co.callavan.xbackup.remote;

import co.callavan.xbackup.store.Backend;
import co.callavan.xbackup.store.Hash;
import co.callavan.xbackup.store.Maintenance;
import co.callavan.xbackup.store.Pack;
import co.callavan.xbackup.store.Repository;
import co.callavan.xbackup.store.Sizes;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Copies a repository to a remote, so the remote ends as a usable repository of its own: packs
 * first, then the index files that name them, then the pins and last the snapshots, so a
 * snapshot never shows on the remote before what it needs.
 */
public final class Mirror {

    /** The folders of a repository that are copied, in the order they go up; "config" goes first. */
    private static final List<String> ORDER = List.of("config", "data/", "index/", "keep/", "snapshots/");

    private Mirror() {
    }

    /**
     * What a copy did. {@code held} says what was left on the remote that this repository no
     * longer has, or is null when nothing was.
     */
    public record Result(int filesSent, long bytesSent, int filesDeleted, String held) {
    }

    /**
     * Sends what the remote lacks (or holds at another size), then removes from it what this
     * repository deliberately dropped: snapshots it forgot, pins it took off, packs it collected
     * and index files it replaced. Packs and index files stay while the remote has snapshots this
     * repository doesn't, which may need them, or packs this repository doesn't index.
     */
    public static Result push(Repository repository, Backend remote, BooleanSupplier cancelled,
                              Consumer<String> progress) throws IOException {
        if (remote instanceof S3Backend s3) {
            try {
                s3.createBucket();
            } catch (Http.Permanent refused) {
                // A key that may not make buckets: the bucket is then expected to be there.
            }
        }
        Backend local = repository.backend();
        Map<String, Long> here = new LinkedHashMap<>();
        for (Backend.FileInfo file : local.list("")) {
            if (rank(file.name()) >= 0 && (!file.name().startsWith("data/") || Pack.idOf(file.name()) != null)) {
                here.put(file.name(), file.size());
            }
        }
        Map<String, Long> there = new LinkedHashMap<>();
        for (Backend.FileInfo file : remote.list("")) {
            there.put(file.name(), file.size());
        }

        List<String> send = new ArrayList<>();
        long total = 0;
        for (Map.Entry<String, Long> file : here.entrySet()) {
            if (!Objects.equals(there.get(file.getKey()), file.getValue())) {
                send.add(file.getKey());
                total += file.getValue();
            }
        }
        send.sort(Comparator.comparingInt(Mirror::rank));
        int sent = 0;
        long bytes = 0;
        for (String name : send) {
            stop(cancelled);
            progress.accept((sent + 1) + " of " + send.size() + " files, " + Sizes.format(bytes) + " of "
                    + Sizes.format(total));
            Path file = local.localFile(name);
            if (file != null) {
                remote.put(name, file);
            } else {
                try (InputStream in = local.get(name)) {
                    remote.put(name, in.readAllBytes());
                }
            }
            sent++;
            bytes += here.get(name);
        }

        // What this repository dropped on purpose goes from the remote too.
        int deleted = 0;
        Set<Hash> forgotten = repository.forgotten().keySet();
        List<String> onlyThere = new ArrayList<>();
        for (String name : there.keySet()) {
            if (!name.startsWith("snapshots/") || here.containsKey(name)) {
                continue;
            }
            String hex = name.substring("snapshots/".length());
            if (Hash.isHex(hex) && forgotten.contains(Hash.parse(hex))) {
                stop(cancelled);
                // The pin goes before the snapshot it refers to.
                remote.delete("keep/" + hex);
                remote.delete(name);
                deleted++;
            } else {
                onlyThere.add(name);
            }
        }
        for (String name : there.keySet()) {
            // A pin taken off a snapshot this repository still has.
            if (name.startsWith("keep/") && !here.containsKey(name)
                    && here.containsKey("snapshots/" + name.substring("keep/".length()))) {
                remote.delete(name);
                deleted++;
            }
        }
        Set<Hash> collected = repository.collected();
        Set<Hash> lost = repository.lost();
        List<String> oldPacks = new ArrayList<>();
        List<String> otherPacks = new ArrayList<>();
        List<String> oldIndex = new ArrayList<>();
        for (String name : there.keySet()) {
            if (here.containsKey(name)) {
                continue;
            }
            Hash pack = Pack.idOf(name);
            if (pack != null) {
                (collected.contains(pack) && !lost.contains(pack) ? oldPacks : otherPacks).add(name);
            } else if (name.startsWith("index/")) {
                oldIndex.add(name);
            }
        }
        String held = null;
        if (!onlyThere.isEmpty()) {
            held = "the remote has " + onlyThere.size() + " backups this server doesn't, so "
                    + (oldPacks.size() + oldIndex.size()) + " older files they may need stay"
                    + " (/backup copy ... tidy shows them)";
        } else {
            for (String name : oldPacks) {
                stop(cancelled);
                remote.delete(name);
                deleted++;
            }
            if (otherPacks.isEmpty()) {
                for (String name : oldIndex) {
                    stop(cancelled);
                    remote.delete(name);
                    deleted++;
                }
            } else if (!oldIndex.isEmpty()) {
                held = oldIndex.size() + " older index files stay, for " + otherPacks.size()
                        + " packs only the remote has";
            }
        }
        return new Result(sent, bytes, deleted, held);
    }

    /**
     * Shows what the remote has that this repository doesn't and doesn't need (see
     * {@link Maintenance#tidyRemote}); with {@code delete}, first copies to it, so the remote
     * holds everything this repository does, then removes that.
     */
    public static Maintenance.Tidy tidy(Repository repository, Backend remote, boolean delete,
                                        BooleanSupplier cancelled, Consumer<String> progress) throws IOException {
        if (delete) {
            push(repository, remote, cancelled, progress);
        }
        progress.accept(delete ? "removing what only the remote has" : "looking for what only the remote has");
        return new Maintenance(repository, cancelled).tidyRemote(remote, delete);
    }

    /** Where {@code name} goes in the upload order, or -1 when it isn't copied. */
    private static int rank(String name) {
        for (int i = 0; i < ORDER.size(); i++) {
            String part = ORDER.get(i);
            if (part.endsWith("/") ? name.startsWith(part) : name.equals(part)) {
                return i;
            }
        }
        return -1;
    }

    private static void stop(BooleanSupplier cancelled) throws IOException {
        if (cancelled.getAsBoolean()) {
            throw new IOException("stopped");
        }
    }
}
