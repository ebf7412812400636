package co.callavan.xbackup.store;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * A keep ladder: the newest {@code last} snapshots, plus the newest
 * of each of the newest N distinct hours, days, weeks and months.
 */
public record Retention (int last, int hourly, int daily, int weekly, int monthly) {

    /**
     * The snapshots to keep out of these (in any order); everything
     * else may be forgotten. Pinned snapshots and the latest are always kept,
     * whatever the ladder says.
     */
    public Set<Hash> keep (final List<Snapshot> snapshots, final Set<Hash> pinned,
            final ZoneId zone) {
        final List<Snapshot> sorted = new ArrayList<> (snapshots) ;
        // List.sort is stable, so snapshots with equal times stay in input order.
        sorted.sort (Comparator.comparing (Snapshot::time).reversed ()) ;
        final Set<Hash> keep = new HashSet<> () ;
        if (sorted.isEmpty ()) return keep ;
        // The latest is kept even when every count is zero.
        keep.add (sorted.get (0).id ()) ; // the latest always survives
        for (final Snapshot snapshot : sorted) if (pinned.contains (snapshot.id ())) keep.add (snapshot.id ()) ;

        // A count above the list size is clipped. A count of zero or less keeps none.
        for (int i = 0; i < Math.min (last, sorted.size ()); i++) keep.add (sorted.get (i).id ()) ;
        bucket (sorted, hourly, keep, snapshot -> at (snapshot, zone).truncatedTo (ChronoUnit.HOURS)) ;
        bucket (sorted, daily, keep, snapshot -> at (snapshot, zone).truncatedTo (ChronoUnit.DAYS)) ;
        bucket (sorted, weekly, keep, snapshot -> {
            final ZonedDateTime time = at (snapshot, zone) ;
            // Week key is week-based year × 100 + ISO week, so year Y week W becomes Y×100+W. Days
            // at a year's edge fall in the week-based year's bucket.
            return time.get (IsoFields.WEEK_BASED_YEAR) * 100L + time.get (IsoFields.WEEK_OF_WEEK_BASED_YEAR) ;
        }) ;
        bucket (sorted, monthly, keep, snapshot -> at (snapshot, zone)
                .truncatedTo (ChronoUnit.DAYS).with (TemporalAdjusters.firstDayOfMonth ())) ;
        return keep ;
    }

    private static ZonedDateTime at (final Snapshot snapshot, final ZoneId zone) {
        return snapshot.time ().atZone (zone) ;
    }

    /**
     * Walks newest-first, keeping the first snapshot of each of the newest
     * {@code wanted} distinct buckets.
     */
    private static void bucket (final List<Snapshot> newestFirst, final int wanted,
            final Set<Hash> keep, final Function<Snapshot, Object> of) {
        Object current = null ;
        int seen = 0 ;
        for (final Snapshot snapshot : newestFirst) {
            // A wanted count of zero or less keeps nothing.
            if (seen >= wanted) return ;
            final Object bucket = of.apply (snapshot) ;
            // Newest-first order keeps each bucket's snapshots together, so a key change starts a
            // new bucket. current starts null, so the first snapshot always counts.
            if (! bucket.equals (current)) {
                current = bucket ;
                keep.add (snapshot.id ()) ;
                seen ++ ;
            }
        }
    }

}
