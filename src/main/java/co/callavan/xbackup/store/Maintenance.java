package co.callavan.xbackup.store;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.NoSuchFileException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Keeping a repository healthy: working out what belongs to a snapshot, forgetting old snapshots according to
 * a policy, collecting the packs nothing references any more, verifying what's stored, and rebuilding the index
 * from the packs themselves.
 */
public final class Maintenance {
    private final Repository repository;
    private final BooleanSupplier cancelled;

    public Maintenance(Repository repository, BooleanSupplier cancelled) {
        this.repository = repository;
        this.cancelled = cancelled;
    }

    private void checkCancelled() throws IOException {
        if (cancelled.getAsBoolean()) throw new IOException("stopped");
    }

    /**
     * Walk every tree of {@code snapshots} and note, for each tree, region and blob reachable from them, the
     * lowest index of a snapshot it appears in.
     */
    PrefixMap mark(List<Snapshot> snapshots) throws IOException {
        PrefixMap needed = new PrefixMap();
        Set<Hash> trees = new HashSet<>();
        for (int age = 0; age < snapshots.size(); age++) {
            checkCancelled();
            markTree(snapshots.get(age).tree(), age, needed, trees);
        }
        return needed;
    }

    private void markTree(Hash tree, int age, PrefixMap needed, Set<Hash> trees) throws IOException {
        // Skipping a tree already walked keeps the minimum correct, because mark passes ages in
        // rising order, so the first visit always carries the lowest age.
        if (!trees.add(tree)) return; // already walked
        needed.putMin(tree, age);
        for (Tree.Node node : repository.tree(tree).nodes()) {
            switch (node.kind()) {
                case DIR -> markTree(node.ref(), age, needed, trees);
                case FILE, SQLITE -> { for (Hash blob : node.blobs()) needed.putMin(blob, age); }
                case REGION -> {
                    // Region ids share the tree set, so each region layout is read once however
                    // many files point at it.
                    if (trees.add(node.ref())) {
                        needed.putMin(node.ref(), age);
                        RegionLayout layout = repository.region(node.ref());
                        for (int index = 0; index < RegionLayout.CHUNKS; index++) {
                            if (layout.blob(index) != null) needed.putMin(layout.blob(index), age);
                        }
                    }
                }
                default -> {}
            }
        }
    }

    /** What `forget` did to the snapshot list ({@code removed} get their files deleted; the rest are kept). */
    public record Forgotten(List<Snapshot> removed, int kept) {}

    public Forgotten forget(Retention policy, long maxBytes, ZoneId zone) throws IOException {
        List<String> unreadable = new ArrayList<>();
        List<Snapshot> snapshots = repository.snapshots(unreadable);
        Set<Hash> pinned = repository.pins();
        Set<Hash> keep = policy.keep(snapshots, pinned, zone);
        List<Snapshot> removed = new ArrayList<>();
        List<Snapshot> kept = new ArrayList<>();
        for (Snapshot snapshot : snapshots) (keep.contains(snapshot.id()) ? kept : removed).add(snapshot);
        // The cap only tips snapshots the policy would keep; pinned ones stay.
        if (maxBytes > 0 && kept.size() > 1) {
            List<Snapshot> over = overCap(kept, pinned, maxBytes);
            removed.addAll(over);
            kept.removeAll(over);
        }
        for (Snapshot snapshot : removed) repository.deleteSnapshot(snapshot);
        return new Forgotten(removed, kept.size());
    }

    /**
     * The oldest of the kept snapshots to drop so that the newest ones fit under the cap, each blob's stored
     * length counted against the newest snapshot that uses it. A pinned snapshot is never dropped, and the
     * newest one is always kept.
     */
    private List<Snapshot> overCap(List<Snapshot> kept, Set<Hash> pinned, long maxBytes) throws IOException {
        long packBytes = 0;
        for (Backend.FileInfo file : repository.backend().list("data/")) packBytes += file.size();
        // The total covers every file under data/, waste included, so a repository already under
        // the cap is left alone without marking anything.
        if (packBytes <= maxBytes) return List.of();

        List<Snapshot> newestFirst = new ArrayList<>(kept);
        newestFirst.sort(Comparator.comparing(Snapshot::time).reversed());
        // Age 0 is the newest snapshot, so each blob is charged to the newest snapshot that uses
        // it.
        PrefixMap ageOf = mark(newestFirst);
        // The bytes first needed at each age, summed from the oldest, so each keep-count costs one subtraction.
        long[] bytesAt = new long[newestFirst.size() + 1];
        repository.index().forEach(located -> {
            // An id no kept snapshot reaches has a negative age and is left out of the sums.
            int age = ageOf.get(located.entry().id());
            if (age >= 0) bytesAt[age] += located.entry().storedLength();
        });
        // This turns bytesAt into suffix sums, so bytesAt[a] is everything first needed at age a
        // or older. For example, 50, 30 and 20 bytes at ages 0, 1 and 2 give [100, 50, 20, 0], and
        // keeping the two newest costs 100 - 20 = 80.
        for (int age = newestFirst.size() - 1; age >= 0; age--) bytesAt[age] += bytesAt[age + 1];

        // The most newest snapshots whose bytes fit under the cap, always keeping at least one.
        for (int keep = newestFirst.size(); keep >= 1; keep--) {
            // The keep == 1 branch keeps the newest snapshot even when it alone exceeds the cap.
            // If every kept snapshot fits, keep equals the list size and nothing is dropped.
            if (bytesAt[0] - bytesAt[keep] <= maxBytes || keep == 1) {
                List<Snapshot> over = new ArrayList<>();
                for (int age = keep; age < newestFirst.size(); age++) {
                    // Pinned snapshots are skipped, so the result can still be over the cap after
                    // this list is dropped.
                    if (!pinned.contains(newestFirst.get(age).id())) over.add(newestFirst.get(age));
                }
                return over;
            }
        }
        return List.of();
    }

    /** What `collect` did and what it gave back. */
    public record Collected(int packsDeleted, int packsRepacked, long bytesFreed, long bytesBefore, long bytesAfter) {}

    /**
     * Delete the packs nothing references any more and rewrite the ones that are mostly waste, or many small
     * ones, into new packs. A snapshot that can't be read, or a backup whose structure can't be read, stops the
     * collect before anything is deleted.
     */
    public Collected collect(Session.Options options, double wasteThreshold) throws IOException {
        List<String> unreadable = new ArrayList<>();
        List<Snapshot> snapshots = repository.snapshots(unreadable);
        if (!unreadable.isEmpty())
            throw new CorruptException("Not collecting garbage while a snapshot can't be read: " + unreadable.get(0));
        List<Snapshot> newestFirst = new ArrayList<>(snapshots);
        newestFirst.sort(Comparator.comparing(Snapshot::time).reversed());
        // Forget the packs that aren't there before marking.
        repository.dropMissingPacks();
        Index index = repository.index();
        PrefixMap neededAt;
        try {
            neededAt = mark(newestFirst);
        } catch (CorruptException corrupt) {
            throw new CorruptException("Not collecting garbage while a backup's structure can't be read ("
                    + corrupt.getMessage() + "). /backup verify full says which; restore it from a remote, or "
                    + "/backup forget it.", corrupt);
        }

        Map<Hash, Long> packSizes = new HashMap<>();
        long packBytesBefore = 0;
        for (Backend.FileInfo file : repository.backend().list("data/")) {
            Hash pack = Pack.idOf(file.name());
            if (pack != null) { packSizes.put(pack, file.size()); packBytesBefore += file.size(); }
        }

        Map<Hash, List<PackEntry>> kept = new LinkedHashMap<>();
        Map<Hash, Long> liveBytes = new HashMap<>();
        // This is a one-element array so the lambda can increment it.
        int[] blobsKept = {0};
        index.forEach(located -> {
            // Entries whose pack file isn't in data/ are dropped here, so the index rewrite below
            // forgets them.
            if (neededAt.contains(located.entry().id()) && packSizes.containsKey(located.pack())) {
                kept.computeIfAbsent(located.pack(), unused -> new ArrayList<>()).add(located.entry());
                liveBytes.merge(located.pack(), (long) located.entry().storedLength(), Long::sum);
                blobsKept[0]++;
            }
        });
        boolean rebuilt = false;
        Set<Hash> lost = new HashSet<>();
        // Packs on disk the index doesn't list: a lost pack that isn't whole, or one whose footer can't be read,
        // is left alone; otherwise the needed blobs it holds that the index lacks are taken back in.
        Set<Hash> indexed = new HashSet<>(index.packs());
        Set<Hash> lostPacks = repository.lost();
        for (Backend.FileInfo file : repository.backend().list("data/")) {
            Hash pack = Pack.idOf(file.name());
            if (pack == null || indexed.contains(pack)) continue;
            checkCancelled();
            // A pack noted lost is read whole and hashed before its footer is trusted. If it is
            // incomplete, it goes into lost and is never deleted.
            if (lostPacks.contains(pack) && !whole(file.name(), pack)) { lost.add(pack); continue; }
            List<PackEntry> footer;
            try {
                footer = Pack.readFooter(repository.backend(), file.name(), file.size());
            } catch (CorruptException trouble) {
                lost.add(pack);
                continue;
            }
            List<PackEntry> rescued = new ArrayList<>();
            for (PackEntry entry : footer)
                if (neededAt.contains(entry.id()) && !index.has(entry.id())) rescued.add(entry);
            // Such a pack is not added to lost, so it ends up among the dead packs below.
            if (rescued.isEmpty()) continue; // nothing it holds is needed
            kept.computeIfAbsent(pack, unused -> new ArrayList<>()).addAll(rescued);
            for (PackEntry entry : rescued) liveBytes.merge(pack, (long) entry.storedLength(), Long::sum);
            rebuilt = true;
        }
        // Rewrite the index when it no longer matches what's kept.
        if (rebuilt || kept.size() != index.packs().size() || blobsKept[0] != index.size())
            repository.rewriteIndex(kept);

        // A pack that couldn't be read or isn't whole is left in place, not deleted.
        List<Hash> dead = new ArrayList<>();
        for (Hash pack : packSizes.keySet()) {
            if (!kept.containsKey(pack) && !lost.contains(pack)) dead.add(pack);
        }
        // Record the collection before deleting anything.
        repository.noteCollected(dead);
        int deleted = 0;
        for (Hash pack : dead) {
            checkCancelled();
            repository.backend().delete(Pack.fileName(pack));
            deleted++;
        }

        // A pack with little of the index left in it is full of holes — rewrite what's live and give the rest back.
        Map<Hash, List<PackEntry>> stillThere = new LinkedHashMap<>();
        List<Hash> rewrite = new ArrayList<>();
        // A pack counts as small below an eighth of the target pack size, for example under 2 MiB
        // for a 16 MiB target.
        long smallPack = options.packSize() / 8;
        int underFilled = 0;
        for (Map.Entry<Hash, List<PackEntry>> entry : kept.entrySet()) {
            long size = packSizes.get(entry.getKey());
            // Waste is the share of the pack file no live blob uses. A 10 MB pack with 2 MB live
            // is 0.8 waste. Math.max keeps a zero-size file from dividing by zero.
            double waste = 1.0 - (double) liveBytes.getOrDefault(entry.getKey(), 0L) / Math.max(1, size);
            // A pack marked for rewriting is not counted toward the small-pack total.
            if (waste >= wasteThreshold) { rewrite.add(entry.getKey()); continue; }
            if (size < smallPack) underFilled++;
            stillThere.put(entry.getKey(), entry.getValue());
        }
        // Many small packs get rewritten into fuller ones.
        if (underFilled >= 16) {
            for (Hash pack : List.copyOf(stillThere.keySet())) {
                if (packSizes.get(pack) < smallPack) { stillThere.remove(pack); rewrite.add(pack); }
            }
        }
        int repacked = 0;
        if (!rewrite.isEmpty()) {
            Map<Hash, List<PackEntry>> moved;
            try (Session session = repository.session(options)) {
                // Copy each live blob into the new packs, checking that it unpacks first.
                for (Hash pack : rewrite) {
                    checkCancelled();
                    String name = Pack.fileName(pack);
                    for (PackEntry entry : kept.get(pack)) {
                        byte[] payload = repository.backend().read(name, entry.offset(), entry.storedLength());
                        // Unpacking before copying makes a damaged blob throw before it reaches a
                        // new pack, and the whole repack stops.
                        Repository.unpack(entry, payload);
                        session.copy(entry, payload);
                    }
                }
                session.flush();
                moved = session.writtenEntries();
            } catch (Session.NoSpaceException noSpace) {
                moved = null; // no room for the copies; the old packs stay as they are
            }
            if (moved != null) {
                // Repoint the index at the new packs, then delete the old ones.
                Map<Hash, List<PackEntry>> rewritten = new LinkedHashMap<>(stillThere);
                rewritten.putAll(moved);
                repository.rewriteIndex(rewritten);
                List<Hash> gone = new ArrayList<>();
                for (Hash pack : rewrite) {
                    // A rewrite that produced a pack with the same id keeps it, since its file is
                    // still the one the index points at.
                    if (!rewritten.containsKey(pack)) gone.add(pack);
                }
                // This is recorded before deleting, as with the dead packs above.
                repository.noteCollected(gone);
                for (Hash pack : gone) {
                    repository.backend().delete(Pack.fileName(pack));
                    deleted++;
                }
                repacked = rewrite.size();
            }
        }
        // Sweep leftover temporary files.
        if (repository.backend() instanceof LocalBackend local) local.clearTemp();
        long packBytesAfter = 0;
        for (Backend.FileInfo file : repository.backend().list("data/"))
            if (Pack.idOf(file.name()) != null) packBytesAfter += file.size();
        // The freed figure is clamped at zero, since the new packs can make data/ larger than
        // before.
        return new Collected(deleted, repacked, Math.max(0, packBytesBefore - packBytesAfter), packBytesBefore, packBytesAfter);
    }

    /**
     * What {@link #tidyRemote} found for a remote: the snapshots it keeps beyond this repository's, the packs
     * nothing here needs, and how many of its packs were kept.
     */
    public record Tidy(List<Snapshot> extra, int packs, long bytes, int keptPacks) {}

    /**
     * Remove from a remote the snapshots and packs this repository doesn't have and doesn't need. Only reports
     * what it would remove unless {@code delete}.
     */
    public Tidy tidyRemote(Backend remote, boolean delete) throws IOException {
        List<String> unreadable = new ArrayList<>();
        List<Snapshot> snapshots = repository.snapshots(unreadable);
        // An empty repository would mark nothing, and every remote pack would then look unneeded,
        // so this refuses instead.
        if (!unreadable.isEmpty() || snapshots.isEmpty())
            throw new CorruptException(snapshots.isEmpty()
                    ? "This repository has no backups, so nothing on the remote is removed."
                    : "A backup here can't be read (" + unreadable.get(0) + "), so nothing on the remote is removed.");

        // The remote's snapshots this repository doesn't hold: what it keeps beyond this backup.
        Set<String> local = new HashSet<>();
        // Names are full paths from the backend root, so they compare directly with the remote's
        // names.
        for (Backend.FileInfo here : repository.backend().list("")) local.add(here.name());
        List<Snapshot> extra = new ArrayList<>();
        for (Backend.FileInfo file : remote.list("snapshots/")) {
            String hex = file.name().substring("snapshots/".length());
            if (local.contains(file.name()) || !Hash.isHex(hex)) continue;
            byte[] body;
            // At most 16777216 bytes are read. A longer snapshot file is cut short, fails the hash
            // check and stops the tidy.
            try (InputStream in = remote.get(file.name())) { body = in.readNBytes(16777216); }
            Hash id = Hash.parse(hex);
            // A snapshot's file name is the SHA-256 of its body. A mismatch stops everything
            // before any deletion.
            if (!Hash.sha256(body).equals(id))
                throw new CorruptException("the remote's " + file.name() + " is damaged, so nothing on it is removed");
            extra.add(Snapshot.decode(id, body));
        }
        extra.sort(Comparator.comparing(Snapshot::time));

        // Mark what this repository's snapshots need.
        List<Snapshot> newestFirst = new ArrayList<>(snapshots);
        newestFirst.sort(Comparator.comparing(Snapshot::time).reversed());
        PrefixMap needed;
        try {
            needed = mark(newestFirst);
        } catch (CorruptException corrupt) {
            throw new CorruptException("A backup's structure can't be read here (" + corrupt.getMessage()
                    + "), so nothing on the remote is removed. Restore that backup from the remote first, "
                    + "or /backup forget it.", corrupt);
        }
        Index index = repository.index();
        List<String> orphanPacks = new ArrayList<>();
        long bytes = 0;
        int clinging = 0;
        for (Backend.FileInfo file : remote.list("data/")) {
            checkCancelled();
            // A pack this repository also holds is never counted as removable.
            if (local.contains(file.name())) continue;
            Hash pack = Pack.idOf(file.name());
            if (pack == null) continue;
            // A pack is kept when its footer can't be read, or when it holds a needed blob this index lacks.
            boolean held;
            try {
                held = false;
                for (PackEntry entry : Pack.readFooter(remote, file.name(), file.size())) {
                    // A needed blob only the remote holds keeps the whole pack. So does a footer
                    // that can't be read.
                    if (needed.contains(entry.id()) && !index.has(entry.id())) { held = true; break; }
                }
            } catch (CorruptException corrupt) {
                held = true;
            }
            if (held) { clinging++; continue; }
            orphanPacks.add(file.name());
            bytes += file.size();
        }
        if (delete) {
            for (Snapshot snapshot : extra) {
                checkCancelled();
                // The keep marker goes before the snapshot file it refers to.
                remote.delete("keep/" + snapshot.id().hex());
                remote.delete(Snapshot.fileName(snapshot.id()));
            }
            for (String file : orphanPacks) { checkCancelled(); remote.delete(file); }
            // The remote's own indexes go only when none of its packs was kept.
            if (clinging == 0)
                for (Backend.FileInfo file : remote.list("index/"))
                    if (!local.contains(file.name())) remote.delete(file.name());
        }
        return new Tidy(extra, orphanPacks.size(), bytes, clinging);
    }

    /** What `check` found. {@code ok} means the repository is fully consistent. */
    public record Report(int snapshots, int packsChecked, int packsTotal, long bytesChecked,
                         List<String> problems, Set<Hash> damaged) {
        public boolean ok() { return problems.isEmpty(); }
    }

    /**
     * Verify the repository. Without {@code only}, every snapshot's trees are checked against the index, and a
     * {@code sample} fraction of the packs, chosen at {@code random}, is read in full. With {@code only}, just
     * those packs are read. Packs the index lists but that aren't there are always reported.
     */
    public Report check(double sample, Set<Hash> only, Random random) throws IOException {
        List<String> problems = new ArrayList<>();
        // Snapshots that can't be read are recorded as problems in this list.
        List<Snapshot> snapshots = repository.snapshots(problems);
        Index index = repository.index();

        Map<Hash, Long> onDisk = new HashMap<>();
        for (Backend.FileInfo file : repository.backend().list("data/")) {
            Hash pack = Pack.idOf(file.name());
            if (pack != null) onDisk.put(pack, file.size());
        }
        Set<Hash> missingPacks = new HashSet<>();
        for (Hash pack : index.packs()) if (!onDisk.containsKey(pack)) missingPacks.add(pack);

        if (only == null) {
            // The walked set is shared, so a tree used by several snapshots is reported only under
            // the first that reaches it.
            Set<Hash> walked = new HashSet<>();
            for (Snapshot snapshot : snapshots) {
                checkCancelled();
                List<String> found = new ArrayList<>();
                checkTree(snapshot.tree(), index, missingPacks, walked, found);
                // At most five problems are listed per snapshot; the rest are summed in one line.
                for (String problem : found.subList(0, Math.min(found.size(), 5)))
                    problems.add("Snapshot " + snapshot.id().shortHex() + ": " + problem);
                if (found.size() > 5)
                    problems.add("Snapshot " + snapshot.id().shortHex() + ": and " + (found.size() - 5) + " more problems.");
            }
        }

        Set<Hash> damaged = new HashSet<>(missingPacks);
        for (Hash pack : missingPacks) problems.add("Pack " + pack.shortHex() + " is listed in the index but missing.");

        // Byte-verification: pick the data packs to read in full and unpack every blob.
        List<Hash> toVerify = new ArrayList<>();
        if (only != null) {
            // Named packs are read even if they aren't on disk, and then reported missing below.
            toVerify.addAll(only);
        } else {
            toVerify.addAll(onDisk.keySet());
            Collections.shuffle(toVerify, random);
            // The sample rounds up. Ten packs at 0.25 read three, and a sample of zero or below
            // reads none.
            int take = sample >= 1.0 ? toVerify.size() : (int) Math.ceil(toVerify.size() * Math.max(0, sample));
            toVerify = new ArrayList<>(toVerify.subList(0, Math.min(take, toVerify.size())));
        }
        Map<Hash, List<PackEntry>> expected = index.byPack();
        long bytesChecked = 0;
        int packsChecked = 0;
        for (Hash pack : toVerify) {
            checkCancelled();
            String fileName = Pack.fileName(pack);
            byte[] file;
            try (InputStream in = repository.backend().get(fileName)) {
                file = in.readAllBytes();
            } catch (NoSuchFileException gone) {
                problems.add("Pack " + pack.shortHex() + " is missing.");
                damaged.add(pack);
                continue;
            }
            packsChecked++;
            bytesChecked += file.length;
            // A pack's id is the SHA-256 of the whole file, so a mismatch means any byte changed.
            if (!Hash.sha256(file).equals(pack)) {
                problems.add("Pack " + pack.shortHex() + " is damaged: its content doesn't match its name.");
                damaged.add(pack);
                continue;
            }
            List<PackEntry> entries;
            try {
                entries = Pack.parseFooter(file, fileName);
            } catch (CorruptException problem) {
                problems.add(problem.getMessage());
                damaged.add(pack);
                continue;
            }
            Map<Hash, PackEntry> inPack = new HashMap<>();
            for (PackEntry entry : entries) {
                inPack.put(entry.id(), entry);
                try {
                    // Each blob must unpack.
                    Repository.unpack(entry, Arrays.copyOfRange(file, (int) entry.offset(), (int) entry.offset() + entry.storedLength()));
                } catch (CorruptException problem) {
                    problems.add("Pack " + pack.shortHex() + ": " + problem.getMessage());
                    damaged.add(pack);
                }
            }
            // The index must agree with the pack's own footer.
            for (PackEntry entry : expected.getOrDefault(pack, List.of())) {
                // The whole entry must match: offset, lengths and all. A blob the footer lacks
                // compares against null and fails.
                if (!entry.equals(inPack.get(entry.id()))) {
                    problems.add("Pack " + pack.shortHex() + " doesn't hold blob " + entry.id().shortHex() + " where the index says.");
                    damaged.add(pack);
                }
            }
        }
        return new Report(snapshots.size(), packsChecked, onDisk.size(), bytesChecked, problems, Set.copyOf(damaged));
    }

    /** Whether a pack file is there and its content matches its name. */
    private boolean whole(String fileName, Hash pack) throws IOException {
        try (InputStream in = repository.backend().get(fileName)) {
            return Hash.sha256(in.readAllBytes()).equals(pack);
        } catch (NoSuchFileException gone) {
            return false;
        }
    }

    /** Walk a tree, verifying every reachable blob. Problems are collected; load errors stop the walk per node. */
    private void checkTree(Hash tree, Index index, Set<Hash> missingPacks, Set<Hash> walked, List<String> problems) throws IOException {
        if (!walked.add(tree)) return;
        Tree loaded;
        try {
            loaded = repository.tree(tree);
        } catch (CorruptException problem) {
            problems.add(problem.getMessage());
            return;
        } catch (NoSuchFileException gone) {
            // A tree in a missing pack is reported as a blob of a missing data pack is.
            checkBlob(tree, "A folder tree", index, missingPacks, problems);
            return;
        }
        for (Tree.Node node : loaded.nodes()) {
            switch (node.kind()) {
                case DIR -> checkTree(node.ref(), index, missingPacks, walked, problems);
                case FILE, SQLITE -> {
                    long size = 0;
                    int before = problems.size();
                    // The size is only reported wrong when none of the blobs had a problem.
                    for (Hash blob : node.blobs()) {
                        Index.Location location = checkBlob(blob, node.name(), index, missingPacks, problems);
                        // The raw lengths of blobs the index knows are added up; a blob the index
                        // lacks adds nothing.
                        if (location != null) size += location.entry().rawLength();
                    }
                    if (size != node.contentSize() && problems.size() == before)
                        problems.add(node.name() + " adds up to " + size + " bytes, not " + node.contentSize());
                }
                case REGION -> {
                    // A region already walked is skipped, whether it was reached from another file
                    // or another snapshot.
                    if (!walked.add(node.ref())) break;
                    try {
                        RegionLayout layout = repository.region(node.ref());
                        for (int chunk = 0; chunk < RegionLayout.CHUNKS; chunk++) {
                            if (layout.blob(chunk) != null) {
                                checkBlob(layout.blob(chunk), node.name() + " chunk " + chunk, index, missingPacks, problems);
                            }
                        }
                    } catch (CorruptException problem) {
                        problems.add(node.name() + ": " + problem.getMessage());
                    } catch (NoSuchFileException gone) {
                        checkBlob(node.ref(), node.name(), index, missingPacks, problems);
                    }
                }
                default -> {}
            }
        }
    }

    private static Index.Location checkBlob(Hash blob, String inNode, Index index, Set<Hash> missingPacks, List<String> problems) {
        Index.Location located = index.find(blob);
        if (located == null) {
            problems.add(inNode + " uses blob " + blob.shortHex() + ", which isn't in any pack");
        } else if (missingPacks.contains(located.pack())) {
            problems.add(inNode + " uses blob " + blob.shortHex() + " in missing pack " + located.pack().shortHex());
        }
        // The location is returned even when its pack is missing, so the size check still counts
        // the blob.
        return located;
    }

    /** What {@code rebuildIndex} recovered: packs, blobs, and the problems of packs whose footer couldn't be read. */
    public record Rebuilt(int packs, int blobs, List<String> damaged) {}

    /**
     * Rebuild the whole index from the pack files in {@code data/}. A pack whose footer can't be read is skipped
     * and reported, not fatal; packs the old index listed that weren't found are noted as lost.
     */
    public Rebuilt rebuildIndex() throws IOException {
        Map<Hash, List<PackEntry>> packs = new LinkedHashMap<>();
        List<String> damaged = new ArrayList<>();
        int blobs = 0;
        for (Backend.FileInfo file : repository.backend().list("data/")) {
            checkCancelled();
            Hash pack = Pack.idOf(file.name());
            if (pack == null) continue;
            try {
                List<PackEntry> entries = Pack.readFooter(repository.backend(), file.name(), file.size());
                packs.put(pack, entries);
                blobs += entries.size();
            } catch (CorruptException trouble) {
                damaged.add(trouble.getMessage());
            }
        }
        // Packs the old index had that weren't found are noted as lost.
        List<Hash> lost = new ArrayList<>();
        try {
            for (Hash pack : repository.index().packs()) if (!packs.containsKey(pack)) lost.add(pack);
        } catch (CorruptException unrecoverable) {
            // An unreadable old index is about to be replaced anyway.
        }
        // Damaged packs are left out of the map, so one the old index listed is noted lost as
        // well.
        if (!lost.isEmpty()) repository.noteLost(lost);
        // The new index holds only the packs whose footers were read.
        repository.rewriteIndex(packs);
        return new Rebuilt(packs.size(), blobs, damaged);
    }
}
