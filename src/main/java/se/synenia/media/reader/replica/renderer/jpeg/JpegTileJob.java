package se.synenia.media.reader.replica.renderer.jpeg;

import java.util.List;

import se.synenia.media.reader.replica.renderer.TileGrid;
import se.synenia.media.reader.replica.renderer.TileJob;

/**
 * Covers every tile of a page: runs the row readers queued by JpegTileJobFactory, top row first,
 * since the JPEG is decoded from the top down.
 */
public class JpegTileJob extends TileJob {
	private final List<Runnable> runnables;

	public JpegTileJob(int pageNr, TileGrid tileGrid, List<Runnable> runnables) {
		// The job spans tile indexes 0 to count - 1, so a grid of 12 tiles gives 0 to 11, the
		// whole page.
		super(pageNr, 0, tileGrid.getTileCount() - 1, tileGrid);
		this.runnables = runnables;
	}

	@Override
	public void doRun() {
		// The runnables run in list order, which must stay top row first.
		for (Runnable runnable : runnables) {
			runnable.run();
		}
	}
}
