package se.synenia.media.reader.avg;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * What the elements of an image draw with: the canvas, the paint, and the transformation the
 * elements build up, on top of the matrix that maps the image's canvas onto the view.
 */
public class DrawContext {
	public final Canvas canvas;
	public final Paint paint;
	public final Matrix transformMatrix = new Matrix();
	private final Matrix baseMatrix;
	private final Matrix matrix = new Matrix();

	public DrawContext(Canvas canvas, Paint paint, Matrix baseMatrix) {
		this.canvas = canvas;
		this.paint = paint;
		// Kept by reference, not copied, so later changes to it show up in getMatrix.
		this.baseMatrix = baseMatrix;
	}

	/**
	 * The element transformation followed by the canvas-to-view mapping.
	 */
	public Matrix getMatrix() {
		// Each call returns the same Matrix instance, so copy it to keep it past the next call.
		// transformMatrix applies first, then baseMatrix.
		matrix.set(transformMatrix);
		matrix.postConcat(baseMatrix);
		return matrix;
	}
}
