package co.callavan.xbackup.store;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * A byte-rate limiter (token bucket). The limit is bytes per second; zero or less means no limit.
 */
public final class Throttle {

    /** No limit at all. */
    public static final Throttle NONE = new Throttle(0);

    private final long bytesPerSecond;
    private long available;
    private long last = System.nanoTime();

    public Throttle(long bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
        // The bucket starts full, so the first second's worth of bytes passes without waiting.
        this.available = bytesPerSecond;
    }

    public long bytesPerSecond() {
        return bytesPerSecond;
    }

    /** Block until {@code n} bytes are allowed through. Safe to call from any thread. */
    public void acquire(long n) throws IOException {
        if (bytesPerSecond <= 0 || n <= 0) return;
        long wait;
        synchronized (this) {
            long now = System.nanoTime();
            available = refill(available, now - last, bytesPerSecond);
            last = now;
            // available may go negative. That shortfall is a debt later refills must pay off, so
            // following callers wait too.
            available -= n;
            // Debt in nanoseconds: at 1,000,000 B/s a balance of -500,000 waits 500,000,000 ns,
            // half a second.
            wait = available >= 0 ? 0 : -available * 1_000_000_000L / bytesPerSecond;
        }
        // Sleeps outside the lock so other threads can account their bytes meanwhile.
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } catch (InterruptedException e) {
                // An interrupt means stop; don't finish the throttled read.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("stopped");
            }
        }
    }

    /**
     * What the bucket holds after {@code elapsedNanos} more time, capped at {@code rate}: at most
     * one second of idle credit, once any debt is paid off.
     */
    static long refill(long available, long elapsedNanos, long rate) {
        // Negative elapsed counts as zero. E.g. rate 1000, available -200, 0.5 s elapsed gives 300,
        // and 3 s elapsed gives 1000. Whole seconds and the rest are counted apart, so a long idle
        // time can't overflow.
        elapsedNanos = Math.max(0, elapsedNanos);
        return Math.min(rate, available + elapsedNanos / 1_000_000_000L * rate
                + elapsedNanos % 1_000_000_000L * rate / 1_000_000_000L);
    }

    /** Wrap a stream so reading through it spends this limit. Returns it unchanged when unlimited. */
    public InputStream wrap(InputStream in) {
        if (bytesPerSecond <= 0) return in;
        return new FilterInputStream(in) {
            @Override public int read() throws IOException {
                // One byte is charged before reading, even at end of stream.
                acquire(1);
                return super.read();
            }
            @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                // Reads are capped at 64 KiB so the limit is spent in small steps.
                int n = super.read(buffer, offset, Math.min(length, 64 * 1024));
                // Charged after the read, for what arrived. At end of stream n is -1, and acquire
                // returns at once.
                acquire(n);
                return n;
            }
        };
    }
}
