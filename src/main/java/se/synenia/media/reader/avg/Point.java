package se.synenia.media.reader.avg;

/**
 * A point in the image's canvas coordinates.
 */
public class Point {
	/**
	 * Coordinates are public and writable, also on a plain Point.
	 */
	public float x;
	public float y;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
