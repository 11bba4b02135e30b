/*
 * Base for pieces that append segments to a path for two frames blended by a fraction, with
 * helpers that pad keyframe arrays and interpolate linearly.
 */
package se.synenia.media.reader.avg;

import java.util.Arrays;

public abstract class PathPart {
	public abstract void apply(android.graphics.Path path, int frame0, int frame1, float fractional);

	public abstract int getFrameCount();

	/**
	 * Returns the same array when it is long enough; otherwise it pads with the last element, so
	 * [a,b] grown to 4 gives [a,b,b,b].
	 */
	public<T> T[] expandTo(T[] array, int newLen){
		if(array.length>=newLen)
			return array;
		T[] newArray = Arrays.copyOf(array, newLen);
		T lastElement = array[array.length-1];
		for(int i = array.length; i<newLen; i++)
			newArray[i]=lastElement;
		return newArray;
	}

	public float interpolate(float x0, float x1, float q){
		float mix = 1.0f - q;
		return q*x1 +mix*x0;
	}

	public void interpolate(Point p0, Point p1, float q, MutablePoint res){
		float mix = 1.0f - q;
		res.x=q*p1.x +mix*p0.x;
		res.y=q*p1.y +mix*p0.y;
	}
}
