/*
 * Axis-aligned 2D transform that maps a point p to (p.x * scaleX + translateX, p.y * scaleY +
 * translateY), with no rotation or shear. It can be applied to Vector and RectF values, either in
 * place or into new objects. It converts to an Android Matrix and round-trips through a Parcel.
 * The scale can be set directly, which leaves the translation unchanged, or around a pivot, which
 * also adjusts the translation so the pivot keeps its transformed position.
 */
package se.synenia.media.reader.math;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

public class Transform implements Parcelable {
    public static final Creator<Transform> CREATOR = new Creator<Transform>() {
        @Override
        public Transform createFromParcel(Parcel in) {
            return new Transform(in);
        }

        @Override
        public Transform[] newArray(int size) {
            return new Transform[size];
        }
    };
    /**
     * These defaults make the no-argument constructor produce the identity transform.
     */
    private double scaleX = 1.0;
    private double scaleY = 1.0;
    private double translateX = 0.0;
    private double translateY = 0.0;

    public Transform(double scale, double x, double y) {
        scaleX = scaleY = scale;
        translateX = x;
        translateY = y;
    }

    public Transform() {
    }

    /**
     * Averages the two axis scales, which is exact only when they are equal; scales of 2 and 4
     * give 3.
     */
    public final double getScale() {
        return 0.5 * (scaleX + scaleY);
    }

    /**
     * The translation is left untouched, so only the point mapped from the source origin keeps its
     * position.
     */
    public final void setScale(double scale) {
        scaleX = scaleY = scale;
    }

    public final void setScale(double sx, double sy) {
        scaleX = sx;
        scaleY = sy;
    }

    public final void setScale(double scale, double pivotX, double pivotY) {
        setScale(scale, scale, pivotX, pivotY);
    }

    public final void setScale(double sx, double sy, double pivotX, double pivotY) {
        // Rescales around the pivot (in transformed coordinates), which keeps its position.
        double scaleChangeX = sx / scaleX;
        double scaleChangeY = sy / scaleY;
        // Example: with scaleX 1, translateX 10, pivot 20 and new scale 2, translateX becomes 20 +
        // 2 * (10 - 20) = 0. Source point 10, which mapped to 20, now maps to 10 * 2 + 0 = 20. The
        // current scales are divisors, so they must be non-zero.
        translateX = pivotX + scaleChangeX * (translateX - pivotX);
        translateY = pivotY + scaleChangeY * (translateY - pivotY);
        scaleX = sx;
        scaleY = sy;
    }

    /**
     * Allocates a new Vector; the overload below fills one supplied by the caller instead.
     */
    public final Vector getTranslation() {
        return new Vector(translateX, translateY);
    }

    public final void getTranslation(Vector translation) {
        translation.set(translateX, translateY);
    }

    public final double getScaleX() {
        return scaleX;
    }

    public final double getScaleY() {
        return scaleY;
    }

    public final double getTranslateX() {
        return translateX;
    }

    public final double getTranslateY() {
        return translateY;
    }

    public final void setTranslateX(double value) {
        translateX = value;
    }

    public final void setTranslateY(double value) {
        translateY = value;
    }

    public final void setTranslation(Vector translation) {
        translateX = translation.x;
        translateY = translation.y;
    }

    public final void setTranslation(double x, double y) {
        translateX = x;
        translateY = y;
    }

    public Transform(Transform other) {
        scaleX = other.scaleX;
        scaleY = other.scaleY;
        translateX = other.translateX;
        translateY = other.translateY;
    }

    public Transform(Parcel in) {
        scaleX = in.readDouble();
        scaleY = in.readDouble();
        translateX = in.readDouble();
        translateY = in.readDouble();
    }

    public final void set(Transform other) {
        scaleX = other.scaleX;
        scaleY = other.scaleY;
        translateX = other.translateX;
        translateY = other.translateY;
    }

    /**
     * Sets the current transform to the identity transform.
     */
    public final void setIdentity() {
        scaleX = scaleY = 1.0f;
        translateX = translateY = 0.0f;
    }

    /**
     * Applies this transform to the given vector in place.
     */
    public final void applyTransform(Vector vector) {
        vector.set(vector.x * scaleX + translateX,
                vector.y * scaleY + translateY);
    }

    /**
     * Transforms the given vector.
     */
    public final Vector transform(Vector vector) {
        return new Vector(vector.x * scaleX + translateX,
                vector.y * scaleY + translateY);
    }

    /**
     * Applies this transform to the given rectangle in place.
     */
    public final void applyTransform(RectF rect) {
        // Each edge is mapped on its own, so a negative scale leaves left greater than right
        // because the rectangle is not re-sorted. Values are computed in double and then narrowed
        // to float.
        rect.set((float)(rect.left * scaleX + translateX),
                (float)(rect.top * scaleY + translateY),
                (float)(rect.right * scaleX + translateX),
                (float)(rect.bottom * scaleY + translateY));
    }

    /**
     * Transforms the given rectangle.
     */
    public final RectF transform(RectF rect) {
        return new RectF((float)(rect.left * scaleX + translateX),
                (float)(rect.top * scaleY + translateY),
                (float)(rect.right * scaleX + translateX),
                (float)(rect.bottom * scaleY + translateY));
    }

    /**
     * Returns the equivalent Android {@link Matrix}.
     */
    public Matrix toAndroidMatrix() {
        // Scaling first and then post-translating gives the same order as applyTransform: with
        // scale 2 and translation (5, 0), the point (1, 1) maps to (7, 2).
        Matrix matrix = new Matrix();
        matrix.setScale((float)scaleX, (float)scaleY);
        matrix.postTranslate((float)translateX, (float) translateY);
        return matrix;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor: scaleX, scaleY, translateX, then
        // translateY.
        dest.writeDouble(scaleX);
        dest.writeDouble(scaleY);
        dest.writeDouble(translateX);
        dest.writeDouble(translateY);
    }
}
