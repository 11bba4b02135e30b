/*
 * Plans a page's tile decoding row by row for a TiledJpeg and returns all the work as one
 * JpegTileJob instead of one job per tile. createTileJob always returns null. It tracks rows,
 * allocates a target bitmap for each column that needs one and records that column's
 * low-resolution flag. Closing a row copies both arrays into a queued runnable, which fills the
 * bitmaps through readTiles and sets them on the grid while holding the tileGrid lock. Calls go
 * onBeginGeneratingJobs, then createTileJob for each tile in row order, then onDoneGeneratingJobs,
 * which closes the last row.
 */
package se.synenia.media.reader.replica.renderer.jpeg;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.synenia.media.reader.libjpeg.TiledJpeg;
import se.synenia.media.reader.replica.ReplicaPageView;
import se.synenia.media.reader.replica.renderer.Tile;
import se.synenia.media.reader.replica.renderer.TileGrid;
import se.synenia.media.reader.replica.renderer.TileJob;
import se.synenia.media.reader.replica.renderer.TileJobFactory;
import se.synenia.media.reader.utils.ViewUtils;

public class JpegTileJobFactory extends TileJobFactory {
	/**
	 * prevRow is the last row opened during generation, and currentRow is the row being filled, or
	 * -1 when no row is open.
	 */
	private int prevRow = -1;
	private int currentRow = -1;
	private Bitmap rowTiles[];
	private boolean lowRes[];
	private static final String TAG = "JpegTileJobFactory";
	private final String mediaPath;
	private TiledJpeg tiledJpeg;
	private final ViewUtils.Size pageSize = new ViewUtils.Size();
	/**
	 * Holds the row runnables queued by endTileRow; they build up until update clears them.
	 */
	private List<Runnable> runnables = new ArrayList<>();

	public JpegTileJobFactory(int pageNr, TileGrid tileGrid, boolean pageIsVisibleToUser, double screenWidth,
		double screenHeight, File mediaItem) throws IOException, TiledJpeg.OpenedFailedException {
		super(pageNr, tileGrid, pageIsVisibleToUser, screenWidth, screenHeight);
		this.mediaPath = mediaItem.getCanonicalPath();
		this.tiledJpeg = new TiledJpeg(mediaPath, tileGrid.getRowCount());
		rowTiles = new Bitmap[tileGrid.getColumnCount()];
		lowRes = new boolean[tileGrid.getColumnCount()];
		pageSize.set(tiledJpeg.getWidth(), tiledJpeg.getHeight());
	}

	private void clearBitmaps() {
		rowTiles = new Bitmap[rowTiles.length];
		lowRes = new boolean[lowRes.length];
	}

	public void beginTileRow(int rowIndex) {
		currentRow = rowIndex;
		// Only rowTiles is reset here; lowRes keeps the previous row's flags until each column is
		// written again.
		for (int i = 0; i < tileGrid.getColumnCount(); i++) {
			rowTiles[i] = null;
		}
	}

	@Override
	public void close() {
		tiledJpeg.close();
	}

	@Override
	public TileJob createTileJob(Tile tile, boolean forceLowRes) {
		int row = tile.getRow();
		if (row != prevRow) {
			// Every row from the last one up to this tile's row is opened and closed in turn.
			// Going from -1 to row 2 opens 0, closes 0, opens 1, closes 1 and opens 2. A skipped
			// row queues a runnable that sets no bitmaps, and a tile from a row below prevRow
			// opens no row and lands in the open one.
			while (prevRow < row) {
				if (prevRow >= 0) {
					endTileRow();
				}
				beginTileRow(++prevRow);
			}
		}

		int column = tile.getColumn();
		// An off-screen tile that already has a bitmap keeps it while the page is visible.
		if (!tile.onScreen(screenWidth, screenHeight) && tile.hasBitmap() && pageIsVisibleToUser) {
			rowTiles[column] = null;
			lowRes[column] = true;
			return null; // Off-screen and an existing bitmap can be shown.
		}

		int bw = getTargetBitmapWidth(tile);
		int bh = getTargetBitmapHeight(tile);
		// Rounding can make a rect collapse to zero or a negative size; such tiles get no bitmap.
		if (bw <= 0 || bh <= 0) {
			Log.w(TAG, "Invalid bitmap size " + bw + "x" + bh);
			rowTiles[column] = null;
			lowRes[column] = true;
			return null;
		}
		else if (tile.getBitmapWidth() == bw && tile.getBitmapHeight() == bh) {
			rowTiles[column] = null;
			lowRes[column] = true;
			return null; // Bitmap exists and already has the right size.
		}

		// A fresh bitmap of the target size is allocated for readTiles to fill when the row runs.
		rowTiles[column] = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
		if (rowTiles[column] == null) {
			Log.e(TAG, "Failed to create bitmap");
		}
		lowRes[column] = forceLowRes;
		// Null is returned even here, because this tile's work travels in the row runnable built
		// by endTileRow.
		return null;
	}

	public void endTileRow() {
		// With no open row nothing is queued, so calling this again after a row was closed does
		// nothing.
		if (currentRow < 0) {
			return;
		}
		// Tiles are indexed row-major, so row 2 of a 4-column grid starts at index 8 and covers 8
		// to 11.
		final int firstTileIndex = currentRow * tileGrid.getColumnCount();
		final Bitmap[] tiles = Arrays.copyOf(rowTiles, rowTiles.length); // Copy, since rowTiles is reused for the next row.
		final boolean[] rowLowRes = Arrays.copyOf(lowRes, lowRes.length); // Copy, since lowRes is reused for the next row.
		runnables.add(() -> {
			// The lambda reads the tiledJpeg field when it runs, not when it is queued, so it uses
			// any replacement made by update.
			tiledJpeg.readTiles(tiles);
			// The closure uses the lowRes flags copied when it was queued; it is
			// locked on tileGrid while the bitmaps are set.
			synchronized (tileGrid) {
				for (int column = 0; column < tiles.length; column++) {
					if (tiles[column] != null) {
						tileGrid.getTile(firstTileIndex + column).setBitmap(tiles[column], rowLowRes[column]);
					}
				}
			}
		});
		// Marking no open row lets onDoneGeneratingJobs call this again without queuing the same
		// row twice.
		currentRow = -1;
	}

	@Override
	public int getPageHeight() {
		return pageSize.height;
	}

	@Override
	public int getPageWidth() {
		return pageSize.width;
	}

	@Override
	public int getTargetBitmapHeight(Tile tile) {
		RectF viewRect = tile.getRect(ReplicaPageView.RECT_VIEW_SCALED);
		RectF pageRect = tile.getRect(ReplicaPageView.RECT_PAGE);
		int viewHeight = Math.round(viewRect.bottom) - Math.round(viewRect.top);
		int pageHeight = Math.round(pageRect.bottom) - Math.round(pageRect.top);
		return Math.min(pageHeight, viewHeight);
	}

	@Override
	public int getTargetBitmapWidth(Tile tile) {
		RectF viewRect = tile.getRect(ReplicaPageView.RECT_VIEW_SCALED);
		RectF pageRect = tile.getRect(ReplicaPageView.RECT_PAGE);
		int viewWidth = Math.round(viewRect.right) - Math.round(viewRect.left);
		int pageWidth = Math.round(pageRect.right) - Math.round(pageRect.left);
		return Math.min(pageWidth, viewWidth);
	}

	@Override
	public void onBeginGeneratingJobs() {
		// The next createTileJob opens rows again starting from row 0.
		prevRow = -1;
	}

	@Override
	public TileJob onDoneGeneratingJobs() {
		endTileRow();
		// The accumulated row runnables are passed to the single job returned for the page.
		return new JpegTileJob(pageNr, tileGrid, runnables);
	}

	@Override
	public void sortJobs(List<TileJob> tileJobs) {
		// No-op.
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " @ page " + pageNr;
	}

	@Override
	public void update(boolean pageIsVisibleToUser, double screenWidth, double screenHeight) {
		super.update(pageIsVisibleToUser, screenWidth, screenHeight);
		try {
			TiledJpeg previous = tiledJpeg;
			// The replacement is opened before the old one is closed. If opening throws, the
			// previous TiledJpeg stays open and in use, and the page size below is read from it.
			tiledJpeg = new TiledJpeg(mediaPath, tileGrid.getRowCount());
			previous.close();
		}
		catch (TiledJpeg.OpenedFailedException e) {
			Log.e(TAG, "Update failed", e);
		}
		pageSize.set(tiledJpeg.getWidth(), tiledJpeg.getHeight());
		prevRow = -1;
		currentRow = -1;
		runnables.clear();
		// Fresh arrays of the same length are made. Queued runnables hold their own copies and are
		// unaffected, and the lengths still follow the column count taken at construction.
		clearBitmaps();
	}
}
