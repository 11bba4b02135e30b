/*
 * Opens one image file for region decoding and gives the same decoder to every BitmapTileJob it
 * creates. The constructor opens a file stream, builds the decoder on it and reads the image
 * dimensions as the page size. close recycles the decoder and then closes the stream, so jobs
 * created here must not decode after close. Each target bitmap size is the smaller of the tile's
 * scaled view size and its size in page pixels.
 */
package se.synenia.media.reader.replica.renderer.bitmap;

import android.graphics.BitmapRegionDecoder;
import android.graphics.RectF;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import se.synenia.media.reader.replica.ReplicaPageView;
import se.synenia.media.reader.replica.renderer.Tile;
import se.synenia.media.reader.replica.renderer.TileGrid;
import se.synenia.media.reader.replica.renderer.TileJob;
import se.synenia.media.reader.replica.renderer.TileJobFactory;
import se.synenia.media.reader.utils.BitmapUtils;
import se.synenia.media.reader.utils.ViewUtils;

public class BitmapTileJobFactory extends TileJobFactory {
	public final BitmapRegionDecoder decoder;
	public final InputStream inputStream;
	public final String mediaPath;
	public final ViewUtils.Size pageSize = new ViewUtils.Size();

	public BitmapTileJobFactory(int pageNr, TileGrid tileGrid, boolean forceScreen, double screenWidth, double screenHeight, File mediaItem)
		throws IOException {
		super(pageNr, tileGrid, forceScreen, screenWidth, screenHeight);
		mediaPath = mediaItem.getCanonicalPath();
		inputStream = new FileInputStream(mediaPath);
		decoder = BitmapRegionDecoder.newInstance(inputStream, true);

		BitmapUtils.getImageSize(mediaItem.getPath(), pageSize);
	}

	@Override
	public void close() {
		decoder.recycle();
		try {
			inputStream.close();
		} catch (IOException e) {
			// Nothing to do.
		}
	}

	@Override
	public TileJob createTileJob(Tile tile, boolean lowRes) {
		// pageIsVisibleToUser is passed on as the job's forceScreen argument.
		return new BitmapTileJob(pageNr, tileGrid, tile, decoder, lowRes, pageIsVisibleToUser);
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
		// Each edge is rounded before subtracting. A view rect from 10.4 to 310.6 gives 311 - 10 =
		// 301, and a page rect from 0 to 200 gives 200, so the bitmap is 200 high and never larger
		// than the source pixels.
		return Math.min(pageHeight, viewHeight);
	}

	@Override
	public int getTargetBitmapWidth(Tile tile) {
		RectF viewRect = tile.getRect(ReplicaPageView.RECT_VIEW_SCALED);
		RectF pageRect = tile.getRect(ReplicaPageView.RECT_PAGE);
		int viewWidth = Math.round(viewRect.right) - Math.round(viewRect.left);
		int pageWidth = Math.round(pageRect.right) - Math.round(pageRect.left);
		// This uses the same rule as the height: the minimum of the rounded view width and the
		// page width.
		return Math.min(pageWidth, viewWidth);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " @ page " + pageNr;
	}
}
