/*
 * Decodes one page tile from a shared BitmapRegionDecoder and stores the result in the tile grid.
 * The constructor fixes the source rectangle in page pixels. doRun picks a sample size and tries
 * the decode up to twice, and it sets a bitmap on the job's first tile only when a decode returns
 * one.
 */
package se.synenia.media.reader.replica.renderer.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import se.synenia.media.reader.replica.ReplicaPageView;
import se.synenia.media.reader.replica.renderer.SingleTileJob;
import se.synenia.media.reader.replica.renderer.Tile;
import se.synenia.media.reader.replica.renderer.TileGrid;
import se.synenia.media.reader.utils.BitmapUtils;

public class BitmapTileJob extends SingleTileJob {
	private static final String     TAG = BitmapTileJob.class.getSimpleName();
	private final BitmapRegionDecoder decoder;
	private final BitmapFactory.Options options = new BitmapFactory.Options();
	private final Rect pageTileRect = new Rect();

	public BitmapTileJob(int pageNr, TileGrid tileGrid, Tile tile, BitmapRegionDecoder decoder,
						 boolean lowRes, boolean forceScreen) {
		super(pageNr, tileGrid, tile, lowRes, forceScreen);
		this.decoder = decoder;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		final RectF pageRect = tile.getRect(ReplicaPageView.RECT_PAGE);
		// Each edge is truncated toward zero, so a page rect of 0.0 to 511.9 decodes pixels 0 to
		// 511.
		pageTileRect.set((int) pageRect.left, (int) pageRect.top, (int) pageRect.right, (int) pageRect.bottom);
	}

	@Override
	public void doRun() {
		// Decode the region.
		options.inSampleSize = 1;
		// When this is true, the sample size is matched to the tile's view rect; otherwise the
		// region is decoded at full resolution with sample size 1.
		boolean need = renderLowRes();
		if (need) {
			// Decode the region at a resolution matching the tile's size on screen.
			int screenTileWidth = (int) viewTileRect.width();
			int screenTileHeight = (int) viewTileRect.height();
			options.inSampleSize = BitmapUtils.calculateInSampleSize(
				pageTileRect.width(), pageTileRect.height(), screenTileWidth, screenTileHeight);
		}

		Bitmap bitmap = null;
		// On failure retry once with half the resolution.
		for (int retries = 0; retries < 2; retries++) {
			try {
				bitmap = decoder.decodeRegion(pageTileRect, options);
				break;
			}
			catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				// Doubling halves each dimension for the second attempt, so 2 becomes 4. If that
				// attempt also throws, bitmap stays null and the tile keeps whatever it had.
				options.inSampleSize = options.inSampleSize * 2;
			}
		}

		if (bitmap != null) {
			// The same flag that chose the sample size is handed to setBitmap.
			tileGrid.getTile(firstTileIndex).setBitmap(bitmap, need);
		}
	}
}
