// Stand-in for the Paper server (io.papermc.paper API): only what xBackup calls.
package io.papermc.paper.threadedregions.scheduler;

/** A task one of the schedulers took. */
public interface ScheduledTask {

    /** Stops the task from running again; one running now finishes. */
    void cancel();
}
