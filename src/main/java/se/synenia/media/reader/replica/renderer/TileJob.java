/*
 * Base for a render job covering a range of tile indices on one page, run as a Task. run calls the
 * subclass's doRun and then setCompleted in a finally block; cancel takes the same completion
 * path, and whichever comes first fires the onCompleted callback, once. equals treats jobs of the
 * same class, page and tile range as the same job.
 */
package se.synenia.media.reader.replica.renderer;

import se.synenia.media.reader.thread.Task;

public abstract class TileJob implements Task {

    public final TileGrid tileGrid;
    public final int pageNr;
    public final int firstTileIndex;
    public final int lastTileIndex;
    public boolean completed = false;
    public Runnable onCompleted = null;

    public TileJob(final int pageNr, final int firstTileIndex, final int lastTileIndex, final TileGrid tileGrid) {
        this.pageNr = pageNr;
        this.firstTileIndex = firstTileIndex;
        this.lastTileIndex = lastTileIndex;
        this.tileGrid = tileGrid;
    }

    public synchronized void cancel() {
        setCompleted();
    }

    @Override
    public boolean completedSuccessfully() {
        // Also true after cancel, not only after doRun has finished.
        return completed;
    }

    public abstract void doRun();

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        // A first index of -1 makes a job unequal to every job except itself, so such jobs are
        // never matched as duplicates.
        if (firstTileIndex == -1 || ((TileJob) obj).firstTileIndex == -1) return false;
        return firstTileIndex == ((TileJob) obj).firstTileIndex && lastTileIndex == ((TileJob) obj).lastTileIndex &&
                pageNr == ((TileJob) obj).pageNr;
    }

    public int getPageNr() {
        return pageNr;
    }

    @Override
    public void run() {
        try {
            doRun();
        } finally {
            setCompleted();
        }
    }

    public synchronized void setCompleted() {
        // The flag keeps completion one-shot: run finishing after cancel, or a second cancel, does
        // not call onCompleted again.
        if (!completed) {
            completed = true;
            if (onCompleted != null) onCompleted.run();
        }
    }

    public synchronized void setOnCompleted(final Runnable onCompleted) {
        this.onCompleted = onCompleted;
    }

    @Override
    public void stop() {
    }

    @Override
    public String toString() {
        return firstTileIndex == lastTileIndex ? "Pg " + pageNr + ", tile " + firstTileIndex + ", completed: " + (
            completed ? "true" : "false")
            : "Pg " + pageNr + ", tiles " + "[" + firstTileIndex + " - " + lastTileIndex + "], completed: " +
                (completed ? "true" : "false");
    }
}
