package se.synenia.media.reader.avg;

/**
 * A point meant to be written to, for example as the result of an interpolation.
 */
public class MutablePoint extends Point {
	/**
	 * Starts at the origin, and callers overwrite x and y.
	 */
	public MutablePoint() {
		super(0, 0);
	}
}
