package se.synenia.media.reader.avg;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A vector image: a canvas size and filled paths drawn in order. Each path belongs to a set of
 * colour classes; setting the colour of a class recolours every path in it, the last call
 * winning for a path in several classes.
 */
public class AvgImage {
	private static final String CLASS_FOREGROUND = "foreground";
	private static final String CLASS_BACKGROUND = "background";

	/**
	 * color is not final, so setColorForClass can recolour a path after it was added.
	 */
	private static class Element {
		final GraphicalState state;
		final List<String> classes;
		int color;

		Element(GraphicalState state, List<String> classes, int color) {
			this.state = state;
			this.classes = classes;
			this.color = color;
		}
	}

	private final float canvasWidth;
	private final float canvasHeight;
	private final List<Element> elements = new ArrayList<>();
	/**
	 * At least 1, even with no paths.
	 */
	private int frameCount = 1;

	public AvgImage(float canvasWidth, float canvasHeight) {
		this.canvasWidth = canvasWidth;
		this.canvasHeight = canvasHeight;
	}

	public void addPath(Path path, String[] classes, int color) {
		// Arrays.asList gives a view backed by the caller's array, so later writes to that array
		// change this path's classes.
		elements.add(new Element(path, Arrays.asList(classes), color));
		// The longest frame list wins. For example, 3 starting frames and a part with 5 frames
		// make frameCount 5.
		frameCount = Math.max(frameCount, path.getStartingPosFrames().length);
		for (PathPart part : path.getStateChanges()) {
			frameCount = Math.max(frameCount, part.getFrameCount());
		}
	}

	/**
	 * Draws the frame given by frame plus fractional (0..1 towards the next frame), mapped onto
	 * the view by baseMatrix.
	 */
	public void draw(Canvas canvas, Paint paint, Matrix baseMatrix, int frame, float fractional) {
		DrawContext drawContext = new DrawContext(canvas, paint, baseMatrix);
		GraphicalState previous = null;
		for (Element element : elements) {
			// The previous path draws here, with its own colour still in the paint.
			if (previous != null) previous.aboutToApplyState(element.state, drawContext);
			// Must come after aboutToApplyState above, or the previous path would draw in this
			// element's colour.
			paint.setColor(element.color);
			element.state.apply(drawContext, frame, fractional);
			previous = element.state;
		}
		// Null closes off the last path the same way a following element would.
		if (previous != null) previous.aboutToApplyState(null, drawContext);
	}

	public float getCanvasHeight() {
		return canvasHeight;
	}

	public float getCanvasWidth() {
		return canvasWidth;
	}

	public int getFrameCount() {
		return frameCount;
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}

	public void setBackgroundColor(int color) {
		setColorForClass(CLASS_BACKGROUND, color);
	}

	public void setColor(int color) {
		setColorForClass(CLASS_FOREGROUND, color);
	}

	public void setColorForClass(String colorClass, int color) {
		for (Element element : elements) {
			// Elements without the class keep their colour, and an unknown class changes nothing.
			if (element.classes.contains(colorClass)) {
				element.color = color;
			}
		}
	}
}
