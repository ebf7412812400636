package co.callavan.xbackup.restore;

import co.callavan.xbackup.store.CorruptException;
import co.callavan.xbackup.store.Hash;
import co.callavan.xbackup.store.RegionLayout;
import co.callavan.xbackup.store.Repository;
import co.callavan.xbackup.store.Snapshot;
import co.callavan.xbackup.store.Throttle;
import co.callavan.xbackup.store.Tree;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * Getting files back from a snapshot: a dry run that tells what would change, and the restore itself.
 *
 * <p>Names come out of the backup and go to the disk, so each one is checked to be a plain file name
 * here, and every path and link target is checked to stay inside the destination.
 */
public final class Restore
{
    /**
     * What is being restored. {@code path} is relative to the destination folder, with forward
     * slashes, and empty for the folder itself.
     */
    public record Item(String path, Tree.Node node) {}

    private Restore() {}

    /** Where a path of the snapshot stands, or {@code null}. */
    public static Tree.Node find(Repository repository, Snapshot snapshot, String relative)
            throws IOException
    {
        // A made-up folder node over the snapshot's top tree, so the empty path and the walk start
        // from the same kind of node.
        Tree.Node node = Tree.Node.dir("root", 0L, -1, snapshot.tree());
        if (relative.isEmpty()) return node;

        for (String name : relative.split("/"))
        {
            // A name under something that isn't a folder can't be in the snapshot.
            if (node.kind() != Tree.Kind.DIR) return null;
            node = repository.tree(node.ref()).get(name);
            if (node == null) return null;
        }
        return node;
    }

    /** What a user typed in, into the one form a tree path is compared in. */
    public static String normalise(String relative)
    {
        // " .\world\region\ " becomes "world/region".
        String path = relative.strip().replace('\\', '/');

        while (path.startsWith("./")) path = path.substring(2);
        while (path.startsWith("/")) path = path.substring(1);
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);

        if (path.equals(".")) return "";

        // A ".." part is refused wherever it stands.
        for (String part : path.split("/"))
            if (part.equals(".."))
                throw new IllegalArgumentException("A restore path can't go up with \"..\".");

        return path;
    }

    /**
     * Turns the chosen paths into items to restore, each path once.
     *
     * <p>A path named in {@code whole} (compared ignoring case) is left out; a folder that holds
     * such a path is split into its entries, so only the named path is left out of it.
     */
    public static List<Item> expand(Repository repository, Snapshot snapshot, List<String> paths,
                                    Set<String> whole) throws IOException
    {
        List<Item> result = new ArrayList<>();
        Set<String> taken = new HashSet<>();

        for (String path : paths)
        {
            Tree.Node node = find(repository, snapshot, path);
            if (node == null)
                throw new NoSuchFileException("Snapshot " + snapshot.id().shortHex()
                    + " has no " + path + ".");

            expand(repository, path, node, whole, result, taken);
        }
        return result;
    }

    private static void expand(Repository repository, String path, Tree.Node node,
                               Set<String> whole, List<Item> result, Set<String> taken)
            throws IOException
    {
        // Matching ignores case both ways. With whole = {"world/region/r.0.0.mca"}, "world" and
        // "world/region" are opened up, that file is left out and the other region entries come
        // back as single items.
        String here = path.toLowerCase(Locale.ROOT);
        // The top folder is always split into its entries.
        boolean descend = path.isEmpty();

        for (String chosen : whole)
        {
            String asked = chosen.toLowerCase(Locale.ROOT);
            if (asked.equals(here)) return; //left out
            if (asked.startsWith(here + "/")) descend = true;
        }

        if (descend && node.kind() == Tree.Kind.DIR)
            for (Tree.Node child : repository.tree(node.ref()).nodes())
                expand(repository, path.isEmpty() ? child.name() : path + "/" + child.name(),
                    child, whole, result, taken);
        else if (taken.add(path))
            result.add(new Item(path, node));
    }

    /** What a restore would change, told before anything is written. */
    public record Plan(List<Item> items, long files, long bytes, int added, int changed,
                       int removed, long changedChunks, List<String> examples) {}

    public static Plan dryRun(Repository repository, List<Item> items, Path destination)
            throws IOException
    {
        Counter count = new Counter();
        Path base = destination.toAbsolutePath().normalize();

        for (Item item : items)
        {
            // The same bound as the restore: a path that normalises out of the destination stops
            // the dry run.
            Path at = base.resolve(item.path()).normalize();
            if (!at.startsWith(base))
                throw new IOException(item.path() + " is outside " + base + ".");

            //A folder that is a link to a folder is compared through the folder it points to
            if (item.node().kind() == Tree.Kind.DIR && Files.isSymbolicLink(at)
                    && Files.isDirectory(at)) at = at.toRealPath();

            // The item's own location bounds everything compared below it.
            compare(repository, item.path(), item.node(), at, at, count);
        }

        return new Plan(items, count.files, count.bytes, count.added, count.changed,
            count.removed, count.chunks, List.copyOf(count.examples));
    }

    private static final class Counter
    {
        long files, bytes, chunks;

        int added, changed, removed;
        final List<String> examples = new ArrayList<>();

        /**
         * Only the first six lines are kept; the counts go on.
         */
        void example(String line) { if (examples.size() < 6) examples.add(line); }
    }

    private static void compare(Repository repository, String path, Tree.Node node, Path base,
                                Path at, Counter count) throws IOException
    {
        // Child names come from the backup; one that normalises out of the bound stops the dry run
        // instead of reading elsewhere.
        Path real = at.normalize();
        if (!real.startsWith(base))
            throw new IOException(path + " is outside " + base + ".");

        // Read without following links, so a link where a folder was saved isn't a folder and
        // everything under it counts as added.
        BasicFileAttributes here = attributes(real);

        if (node.kind() == Tree.Kind.DIR)
        {
            Tree children = repository.tree(node.ref());

            if (here == null || !here.isDirectory())
            {
                // countFiles also adds those files to files and bytes.
                count.added += countFiles(repository, children, count);
                count.example("+ " + path + "/ (comes back)");
                return;
            }

            Set<String> kept = new HashSet<>();
            for (Tree.Node child : children.nodes())
            {
                kept.add(child.name());
                compare(repository, join(path, child.name()), child, base,
                    real.resolve(child.name()), count);
            }

            //Live entries the snapshot doesn't have are counted as set aside; session.lock isn't counted
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(real))
            {
                for (Path extra : stream)
                {
                    String name = extra.getFileName().toString();
                    if (kept.contains(name)) continue;
                    if (name.equals("session.lock")) continue;

                    count.removed++;
                    count.example("- " + join(path, name) + " (set aside)");
                }
            }
            return;
        }

        count.files++;
        count.bytes += node.contentSize();

        if (here == null)
        {
            count.added++;
            count.example("+ " + path);
            return;
        }

        if (node.kind() == Tree.Kind.REGION && here.isRegularFile())
        {
            //Region files are compared by their chunk tables; -1 means the table couldn't be read
            int differing = differingChunks(repository.region(node.ref()), real);
            // -1 counts the file as changed but adds no chunks, and its example line gets no
            // number.
            if (differing != 0)
            {
                count.changed++;
                count.chunks += Math.max(differing, 0);
                count.example("~ " + path + (differing > 0 ? " (" + differing + " chunks)" : ""));
            }
            return;
        }

        //Links and files of another size count as changed; a file that only has another
        //modification time is checked against its saved content first
        boolean differs = node.kind() == Tree.Kind.LINK
            || here.size() != node.size()
            || here.lastModifiedTime().toMillis() != node.mtime() && !sameContent(node, real, here);

        if (differs)
        {
            count.changed++;
            count.example("~ " + path);
        }
    }

    /** Whether the live file holds the saved content. Only plain files up to 8 MiB are read. */
    private static boolean sameContent(Tree.Node node, Path file, BasicFileAttributes here)
    {
        // 8 MiB is 8388608 bytes; larger files, and kinds other than FILE, count as changed
        // without being read.
        if (node.kind() != Tree.Kind.FILE || here.size() > 8 * 1024 * 1024) return false;

        try
        {
            return Hash.sha256(Files.readAllBytes(file)).equals(node.contentHash());
        }
        catch (IOException ignored)
        {
            return false;
        }
    }

    /**
     * Returns how many non-folder entries lie below, at any depth; an empty folder gives 0.
     */
    private static int countFiles(Repository repository, Tree at, Counter count) throws IOException
    {
        int inside = 0;
        for (Tree.Node node : at.nodes())
        {
            if (node.kind() == Tree.Kind.DIR)
            {
                inside += countFiles(repository, repository.tree(node.ref()), count);
                continue;
            }

            inside++;
            count.files++;
            count.bytes += node.contentSize();
        }
        return inside;
    }

    /**
     * Slots whose location or timestamp differ between the snapshot and the live file's header;
     * 0 when they're alike and -1 when the header can't be read.
     */
    private static int differingChunks(RegionLayout snapshot, Path file)
    {
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ))
        {
            // A file too short to hold both tables can't be compared, so it counts as changed
            // without a chunk number.
            if (channel.size() < RegionLayout.HEADER) return -1;

            ByteBuffer head = ByteBuffer.allocate(RegionLayout.HEADER);
            // Each read starts where the buffer has filled to, so a short read carries on at the
            // right byte; the loop ends when the buffer is full or a read returns nothing.
            while (head.hasRemaining()
                && channel.read(head, head.position()) > 0) { /* read it whole */ }
            head.flip();

            int differing = 0;
            for (int chunk = 0; chunk < RegionLayout.CHUNKS; chunk++)
            {
                // The header holds 1024 big-endian ints of locations in bytes 0 to 4095 and 1024
                // timestamps in bytes 4096 to 8191; chunk 5 reads bytes 20 and 4116.
                int location = head.getInt(chunk * 4);
                int timestamp = head.getInt(RegionLayout.SECTOR + chunk * 4);

                if (location != snapshot.location(chunk)
                    || timestamp != snapshot.timestamp(chunk))
                    differing++;
            }
            return differing;
        }
        catch (IOException ignored)
        {
            return -1;
        }
    }

    public record Written(long files, long bytes, long chunks) {}

    /**
     * Same as {@link #write(Repository, List, Path, Path, boolean, Throttle, BooleanSupplier, Consumer)}
     * with the destination as the folder links are checked against, and no links outside it.
     */
    public static Written write(Repository repository, List<Item> items, Path destination,
                                Throttle throttle, BooleanSupplier cancelled,
                                Consumer<String> progress) throws IOException
    {
        return write(repository, items, destination, destination, false,
            throttle, cancelled, progress);
    }

    public static Written write(Repository repository, List<Item> items, Path destination,
                                Path restoreRoot, boolean allowLinksOutside, Throttle throttle,
                                BooleanSupplier cancelled, Consumer<String> progress)
            throws IOException
    {
        Path base = destination.toAbsolutePath().normalize();
        Writer writer = new Writer(repository, base, restoreRoot.toAbsolutePath().normalize(),
            allowLinksOutside, throttle, cancelled, progress);

        // The destination is made first, with any missing parents.
        Files.createDirectories(base);
        for (Item item : items)
        {
            // The path is bounded before any parent folder is made for it.
            Path at = item.path().isEmpty() ? base : writer.inside(base.resolve(item.path()), item.path());

            if (!item.path().isEmpty()) writer.makeParents(base, item.path());

            //An empty path is the chosen folder itself: its entries go directly inside it
            writer.write(item.node(), at, item.path());
        }

        writer.finishFolders();
        return new Written(writer.files, writer.bytes, writer.chunks);
    }

    /** A backup entry that can't be restored safely. It stops the restore and says why. */
    public static final class UnsafeException extends IOException
    {
        UnsafeException(String message) { super(message); }
    }

    /**
     * Decided by the running system, not by where the backup was made.
     */
    private static final boolean WINDOWS =
        File.separatorChar == '\\';

    /** Refuses a name from the backup that isn't a plain file name here. */
    static void checkName(String name, String folder, boolean windows) throws UnsafeException
    {
        boolean plain = true;
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            // Control characters, DEL and the slash are refused everywhere; on Windows also
            // backslash, colon and <>"|?*.
            if (c < ' ' || c == '\u007f' || c == '/'
                || windows && (c == '\\' || c == ':' || "<>\"|?*".indexOf(c) >= 0))
                plain = false;
        }

        // "." and ".." name a folder that is already there, not a new entry.
        if (name.equals(".") || name.equals("..")) plain = false;

        // Windows drops a trailing dot or space, so "a." would become the same entry as "a".
        if (plain && windows && (name.endsWith(".") || name.endsWith(" ")
                || RESERVED.matcher(name).matches() || SHORT_NAME.matcher(name).find()))
            plain = false;

        if (!plain)
            throw new UnsafeException("The backup has an entry named " + printable(name) + " in "
                + display(folder) + ", which isn't a plain file name here. It wasn't restored; "
                + "the backup may have been tampered with.");
    }

    /** Windows device names, also with an extension: they name a device rather than a file. */
    private static final Pattern RESERVED = Pattern.compile(
        "(?i)(con|prn|aux|nul|conin\\$|conout\\$|com[0-9\u00B9\u00B2\u00B3]|lpt[0-9\u00B9\u00B2\u00B3])( *\\..*)?");

    /** {@code 8.3} short-name forms, like {@code PROGRA~1}, which can name another entry. */
    private static final Pattern SHORT_NAME = Pattern.compile("~[0-9]");

    /** The name in quotes, with control characters written as escapes. */
    private static String printable(String name)
    {
        StringBuilder out = new StringBuilder("\"");
        for (char c : name.toCharArray())
            out.append(c >= ' ' && c != '\u007f' ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        return out.append('"').toString();
    }

    private static String display(String relative)
    {
        return relative.isEmpty() ? "the top folder" : relative;
    }

    private final static class Writer
    {
        private final Repository repository;
        private final Path base, restoreRoot;
        private final boolean allowLinksOutside;

        private final Throttle throttle;
        private final BooleanSupplier cancelled;
        private final Consumer<String> progress;

        //Dates and modes are set after the content: writing into a folder changes its modification time
        private final List<Object[]> folders = new ArrayList<>();

        long files, bytes, chunks;

        Writer(Repository repository, Path base, Path restoreRoot, boolean allowLinksOutside,
               Throttle throttle, BooleanSupplier cancelled,
               Consumer<String> progress)
        {
            this.repository = repository; this.base = base;
            this.restoreRoot = restoreRoot; this.allowLinksOutside = allowLinksOutside;
            this.throttle = throttle;
            this.cancelled = cancelled; this.progress = progress;
        }

        /**
         * The normalised target, refused when it would land outside the destination, or on the
         * destination itself for a non-empty path.
         */
        Path inside(Path target, String relative) throws UnsafeException
        {
            Path real = target.toAbsolutePath().normalize();
            // The destination itself is allowed only for the empty path; a path like "a/.."
            // normalises to it and is refused.
            if (real.startsWith(base) && !(real.equals(base) && !relative.isEmpty())) return real;

            throw new UnsafeException(Restore.display(relative)
                + " would be written outside " + base
                + ". Nothing more was written; the backup may have been tampered with.");
        }

        void makeParents(Path folder, String relative) throws IOException
        {
            String[] parts = relative.split("/");
            Path at = folder;
            StringBuilder built = new StringBuilder();

            // Every part but the last becomes a folder, each checked and bounded on its own; the
            // last is only checked, since write() makes it.
            for (int i = 0; i < parts.length - 1; i++)
            {
                Restore.checkName(parts[i], built.toString(), Restore.WINDOWS);
                at = inside(at.resolve(parts[i]), Restore.join(built.toString(), parts[i]));
                built.append(built.isEmpty() ? "" : "/").append(parts[i]);
                makeFolder(at, built.toString());
            }
            Restore.checkName(parts[parts.length - 1], built.toString(), Restore.WINDOWS);
        }

        /**
         * A folder found already there has to be one: restoring into it would have put its files
         * wherever a link goes, and on a disk that can't keep {@code Docs} and {@code docs} apart,
         * two folders would end up being one.
         */
        private void makeFolder(Path at, String relative) throws IOException
        {
            try { Files.createDirectory(at); }
            catch (FileAlreadyExistsException ignored)
            {
                // Read without following links, so a link to a folder counts as a link and is
                // refused.
                BasicFileAttributes here = Restore.attributes(at);
                if (here != null && here.isDirectory()) return;

                throw new UnsafeException(Restore.display(relative) + " is already there as "
                    + (here != null && here.isSymbolicLink() ? "a link" : "a file")
                    + ", so nothing is written into it. Two entries in the backup may have names "
                    + "that differ only in case, which this disk can't keep apart.");
            }
        }

        void write(Tree.Node node, Path target, String relative) throws IOException
        {
            // Checked before each entry, folders included; whatever was written before stays on
            // disk.
            if (cancelled.getAsBoolean())
                throw new IOException("The restore was stopped.");

            switch (node.kind())
            {
                case DIR ->
                {
                    if (target.equals(base)) Files.createDirectories(base);
                    else makeFolder(target, relative);

                    for (Tree.Node child : repository.tree(node.ref()).nodes())
                    {
                        //Each child name is checked before it's joined to the path
                        Restore.checkName(child.name(), relative, Restore.WINDOWS);

                        String childRelative = Restore.join(relative, child.name());
                        write(child, inside(target.resolve(child.name()), childRelative), childRelative);
                    }
                    // Added after its children, so inner folders come before the folders that hold
                    // them.
                    folders.add(new Object[] { target, node });
                }

                case FILE, SQLITE -> { writeFile(node, target, relative); finish(target, node); }
                case REGION -> { writeRegion(repository.region(node.ref()), target, relative); finish(target, node); }
                case LINK -> writeLink(node, target, relative);
                default -> { }
            }
        }

        /**
         * A link is only written when its target stays inside the restore root, followed from where
         * the link stood there, unless links outside are allowed explicitly.
         */
        private void writeLink(Tree.Node node, Path target, String relative)
                throws IOException
        {
            String pointed = node.target();
            if (pointed.isEmpty() || pointed.indexOf(0) >= 0)
                throw new UnsafeException(Restore.display(relative)
                    + " is a link with no usable target in the backup.");

            Path aimedAt;

            // Off Windows, backslashes in a saved target are read as separators.
            try { aimedAt = Path.of(Restore.WINDOWS ? pointed : pointed.replace('\\', '/')); }
            catch (InvalidPathException invalid)
            {
                throw new UnsafeException(Restore.display(relative) + " is a link to "
                    + Restore.printable(pointed) + ", which isn't a path here.");
            }

            //Where the link stands under the restore root, for following relative targets
            Path usedToBeAt = restoreRoot.resolve(base.relativize(target).toString());
            Path whatItPoints = (aimedAt.isAbsolute() ? aimedAt
                : usedToBeAt.getParent().resolve(aimedAt)).normalize();

			//Refused when the target is outside the restore root, also when a link already on
			//disk leads out of it
			if ( !allowLinksOutside && (!whatItPoints.startsWith(restoreRoot)
				|| !resolved(whatItPoints).startsWith(resolved(restoreRoot))) )
			{
                throw new UnsafeException(Restore.display(relative) + " is a link to "
                    + pointed + ", outside " + restoreRoot + ", so it isn't restored. If you made "
                    + "that link yourself, restore it from the command line with "
                    + "--allow-links-outside, or leave it out of the restore.");
            }

			// The link keeps its target as the backup held it, so a relative target stays
			// relative; only the checked path is normalised.
			Files.createSymbolicLink(target, aimedAt);
        }

		/**
		 * Resolves the part of the path already on disk through its links, and
		 * appends the part that doesn't exist yet as it is. The path itself is
		 * returned when nothing of it exists or it can't be resolved.
		 */
		private static Path resolved( Path path )
		{
			Path at = path;
			Path rest = at.getFileSystem().getPath( "" );

			// Walks up to the deepest part that exists, gathering the missing names: for
			// /srv/world/new/x with only /srv/world present, rest becomes new/x.
			while ( at != null && !Files.exists( at ) )
			{
				Path name = at.getFileName();
				// The root has no file name, so nothing is added for it.
				rest = name == null ? rest : name.resolve( rest );
				at = at.getParent();
			}

			if ( at == null ) return path;

			try { return at.toRealPath().resolve( rest ).normalize(); }
			catch ( IOException ignored ) { return path; } //unreadable: compared as it is
		}

        private void writeFile(Tree.Node node, Path target, String relative)
                throws IOException
        {
            //Streamed blob by blob and hashed on the way, then checked against the saved hash
            MessageDigest check = Hash.digest();
            long written = 0;

            // CREATE_NEW fails when anything is already at the target, a link included, so no
            // existing file is overwritten and no link is followed.
            try (OutputStream out = new DigestOutputStream(Files.newOutputStream(target,
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE,
                    LinkOption.NOFOLLOW_LINKS), check))
            {
                for (Hash blob : node.blobs())
                {
                    byte[] block = repository.readBlob(blob);

                    throttle.acquire(block.length);
                    out.write(block);
                    written += block.length;
                }
            }

            // Both the length and the hash must match; the written file stays where it is when
            // this throws.
            if (written != node.contentSize() || !Hash.of(check.digest()).equals(node.contentHash()))
                throw new CorruptException(relative + " didn't come back as it was saved.");

            Restore.sync(target);
            files++; bytes += written;
            // The count also rises for region files, so a multiple of 500 reached by a region file
            // isn't reported.
            if (files % 500 == 0) progress.accept(files + " files written");
        }

        /**
         * Rebuilt from the saved header and chunks, each chunk written at its sector; the file is
         * then extended to its saved length and checked against it.
         */
        private void writeRegion(RegionLayout layout, Path target, String relative)
                throws IOException
        {
            try (FileChannel file = FileChannel.open(target, StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE, StandardOpenOption.READ,
                    LinkOption.NOFOLLOW_LINKS))
            {
                // The saved header goes first at offset 0; each chunk then goes at its own offset.
                writeAt(file, ByteBuffer.wrap(layout.header()), 0);

                for (int slot = 0; slot < RegionLayout.CHUNKS; slot++)
                {
                    if (!layout.present(slot)) continue;

                    byte[] data = repository.readBlob(layout.blob(slot));
                    // A chunk is checked against its saved length before any of it is written.
                    if (data.length != layout.recordLength(slot))
                        throw new CorruptException(relative + ": chunk " + slot + " has the wrong length.");

                    throttle.acquire(data.length);
                    // Multiplying by a long keeps large sector numbers from overflowing an int;
                    // sector 2 starts at byte 8192.
                    writeAt(file, ByteBuffer.wrap(data), RegionLayout.sectorOffset(layout.location(slot)) * RegionLayout.SECTOR);
                    chunks++;
                }

                // Writing one byte at the last offset grows the file to its saved length without
                // writing the gap; with a saved length of 12288, only byte 12287 is written.
                if (file.size() < layout.fileLength())
                    writeAt(file, ByteBuffer.allocate(1), layout.fileLength() - 1);

                // This also catches a chunk that ran past the saved length and made the file
                // longer.
                if (file.size() != layout.fileLength())
                    throw new CorruptException(relative + " came back " + file.size()
                        + " bytes long, not " + layout.fileLength() + ".");

                file.force(true);
            }

            // For a region the saved file length counts as bytes, gaps included.
            files++; bytes += layout.fileLength();
        }

        private void finish(Path target, Tree.Node node) throws IOException
        {
            setMode(target, node.mode());
            Files.setLastModifiedTime(target, FileTime.fromMillis(node.mtime()));
        }

        /**
         * Folders get their modes and dates once all content is written, in the reverse order they
         * were finished in.
         */
        void finishFolders() throws IOException
        {
            // Walking from the end handles the outermost folder of the last item first.
            for (int i = folders.size() - 1; i >= 0; i--)
            {
                Path folder = (Path) folders.get(i)[0];
                Tree.Node node = (Tree.Node) folders.get(i)[1];

                setMode(folder, node.mode());
                Files.setLastModifiedTime(folder, FileTime.fromMillis(node.mtime()));
            }
        }
    }

    private static void writeAt(FileChannel channel, ByteBuffer data, long at) throws IOException
    {
        long position = at;

        // A positional write can write less than asked, so it repeats from the new offset; the
        // channel's own position doesn't move.
        while (data.hasRemaining())
            position += channel.write(data, position);
    }

    private static void sync(Path path) throws IOException
    {
        try (FileChannel file = FileChannel.open(path, StandardOpenOption.WRITE))
        { file.force(true); }
    }

    private static void setMode(Path path, int mode)
    {
        // A negative mode means none was saved, so the entry keeps the permissions it was created
        // with.
        if (mode < 0) return;

        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        for (PosixFilePermission permission : PosixFilePermission.values())
            if ((mode & (1 << (8 - permission.ordinal()))) != 0) permissions.add(permission);

        // File systems without POSIX permissions throw UnsupportedOperationException; it and I/O
        // errors both leave the mode as it is.
        try { Files.setPosixFilePermissions(path, permissions); }
        catch (UnsupportedOperationException | IOException ignored) {/*no POSIX permissions here*/}
    }

    private static BasicFileAttributes attributes(Path path)
    {
        // Null when nothing is there or it can't be read; a link is reported as a link, not
        // followed.
        try { return Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS); }
        catch (IOException ignored) { return null; }
    }

    static String join(String parent, String child)
    {
        return parent.isEmpty() ? child : parent + "/" + child;
    }
}
