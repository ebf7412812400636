package co.callavan.xbackup.backup;

import co.callavan.xbackup.store.RegionLayout;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/** Reads the parts of an Anvil region file. */
final class RegionFiles {

    private RegionFiles() {
    }

    /** An Anvil region file's header: 1024 chunk locations, then 1024 timestamps. */
    record Header(int[] location, int[] timestamp) {

    }

    /** Reads the header, or fails if the file is too short to have one. */
    static Header header(FileChannel file) throws IOException {
        // The header is 8192 bytes: 1024 four-byte locations, then 1024 four-byte timestamps, read
        // big-endian. A shorter file makes readFully throw EOFException.
        ByteBuffer buffer = readFully(file, 0, RegionLayout.HEADER);
        int[] locations = new int[RegionLayout.CHUNKS];
        int[] timestamps = new int[RegionLayout.CHUNKS];
        for (int i = 0; i < RegionLayout.CHUNKS; i++) {
            locations[i] = buffer.getInt();
        }
        for (int i = 0; i < RegionLayout.CHUNKS; i++) {
            timestamps[i] = buffer.getInt();
        }
        return new Header(locations, timestamps);
    }

    /** Where the header says something wrong; null when it is all consistent. */
    static String problem(Header header, long fileLength) {
        // The sector sits above the low eight bits, so sorting the packed values orders claims by
        // sector, as long as the count fits in eight bits.
        long[] claims = new long[RegionLayout.CHUNKS]; // offset << 8 | count
        int claimed = 0;
        for (int z = 0; z < RegionLayout.CHUNKS; z++) {
            int location = header.location()[z];
            if (location == 0) {
                continue;
            }
            long sector = RegionLayout.sectorOffset(location);
            int count = RegionLayout.sectorCount(location);
            // The first two sectors hold the header.
            if (sector < 2 || count == 0) {
                return "chunk " + z + " points into the header";
            }
            // The record's four-byte length and its scheme byte must lie inside the file: a chunk
            // at sector 2 needs at least 8197 bytes.
            if (sector * RegionLayout.SECTOR + 5 > fileLength) {
                return "chunk " + z + " points past the end of the file";
            }
            claims[claimed++] = sector << 8 | count;
        }
        Arrays.sort(claims, 0, claimed);
        long next = 0;
        for (int i = 0; i < claimed; i++) {
            long sector = claims[i] >>> 8;
            // Each claim must start at or after the end of the one before it. After sector 2 with
            // 3 sectors, next is 5, so a claim at sector 4 fails.
            if (sector < next) {
                return "two chunks share sectors";
            }
            next = sector + (claims[i] & 0xff);
        }
        return null;
    }

    /** The bytes of a chunk's record including its length. */
    static byte[] record(FileChannel file, int location, long fileLength) throws IOException {
        long offset = RegionLayout.sectorOffset(location) * RegionLayout.SECTOR;
        int count = RegionLayout.sectorCount(location);
        int length = readFully(file, offset, 4).getInt();
        // The length covers the scheme byte and data but not its own four bytes. With one sector,
        // length can be at most 4092. Long arithmetic keeps the sums from overflowing.
        if (length <= 0 || length + 4L > (long) count * RegionLayout.SECTOR
                || offset + 4 + length > fileLength) {
            throw new IOException("a chunk's length (" + length + ") doesn't fit its "
                    + count + " sectors");
        }
        return readFully(file, offset, 4 + length).array();
    }

    /** Re-reads one location/timestamp entry, packed as location << 32 | timestamp. */
    static long entry(FileChannel file, int z) throws IOException {
        // The location is at z * 4 and the timestamp at 4096 + z * 4. The mask keeps a negative
        // timestamp from filling the upper 32 bits.
        return (long) readFully(file, (long) z * 4, 4).getInt() << 32
                | readFully(file, RegionLayout.SECTOR + (long) z * 4, 4).getInt() & 0xFFFFFFFFL;
    }

    /** The scheme byte after the four-byte length. The flag in the high bit is ignored. */
    static boolean uncompressed(byte[] record) {
        return record.length > 4 && (record[4] & 0x7F) == 3;
    }

    /** Reads exactly the requested bytes, or fails. */
    static ByteBuffer readFully(FileChannel file, long offset, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        long at = offset;
        while (buffer.hasRemaining()) {
            // A positional read doesn't move the channel's position and may return fewer bytes
            // than asked, hence the loop.
            int read = file.read(buffer, at);
            if (read < 0) {
                throw new EOFException("the file ends at " + at);
            }
            at += read;
        }
        return buffer.flip();
    }
}
