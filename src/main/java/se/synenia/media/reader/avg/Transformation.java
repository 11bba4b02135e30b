package se.synenia.media.reader.avg;

/**
 * One keyframe of a Transformations element: rotation in degrees about an origin, then a
 * translation.
 */
public class Transformation {
	public final float mRotate;
	public final Point mOrigin;
	public final Point mTranslation;

	/**
	 * Points are stored as given, so changing them later changes this keyframe.
	 */
	public Transformation(float rotate, Point origin, Point translation) {
		mRotate = rotate;
		mOrigin = origin;
		mTranslation = translation;
	}
}
