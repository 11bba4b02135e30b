/*
 * Holds keyframes of rotation, origin and translation and applies them to the shared transform
 * matrix of the draw context. apply blends the current and next keyframe, appends a rotation about
 * the origin and then a translation, and keeps the values it used. aboutToApplyState removes them
 * again only when the next state is another Transformations or null, so a following drawing state
 * such as Path still sees them.
 */
package se.synenia.media.reader.avg;

import java.util.ArrayList;

public class Transformations implements GraphicalState {

	public final ArrayList<Transformation> mTransformations = new ArrayList<Transformation>();

	@Override
	public void aboutToApplyState(GraphicalState nextAppliedState, DrawContext drawContext) {
		if (!mApplied) return; // Not currently applied, nothing to undo

		// Undo the transformation when the next state is another transformation or there is none
		if (this != nextAppliedState && (nextAppliedState == null || nextAppliedState instanceof Transformations)) {
			// Undone in reverse order, translation first and then rotation, to invert the
			// rotate-then-translate done in apply.
			drawContext.transformMatrix.postTranslate(-tx, -ty);
			drawContext.transformMatrix.postRotate(-r, ox, oy);
		}

		mApplied = false;
	}

	public void addTransformation(Transformation t){
		mTransformations.add(t);
	} 

	@Override
	public void apply(DrawContext drawContext, int frameInformation, float fractional) {
		// Out-of-range frames are held at the ends: frame 5 with 3 keyframes uses keyframe 2 with
		// fractional 1.
		if (frameInformation < 0) {
			frameInformation = 0;
			fractional = 0;
		} else if (frameInformation >= mTransformations.size()) {
			frameInformation = mTransformations.size()-1;
			fractional = 1.0f;
		}

		Transformation t0 = mTransformations.get(frameInformation);
		Transformation t1 = t0;
		if (frameInformation<mTransformations.size()-1) {
			t1 = mTransformations.get(frameInformation + 1);
		}

		float mix = 1.0f - fractional;
		// For example, a rotation going from 0 to 90 at fractional 0.5 gives 45.
		r = t1.mRotate * fractional + t0.mRotate * mix;
		ox = t1.mOrigin.x * fractional + t0.mOrigin.x * mix;
		oy = t1.mOrigin.y * fractional + t0.mOrigin.y * mix;
		tx = t1.mTranslation.x * fractional + t0.mTranslation.x * mix;
		ty = t1.mTranslation.y * fractional + t0.mTranslation.y * mix;

		drawContext.transformMatrix.postRotate(r, ox, oy);
		drawContext.transformMatrix.postTranslate(tx, ty);

		mApplied = true;
	}

	/**
	 * The last applied values are kept so the undo removes exactly what apply added.
	 */
	private float r, ox, oy; // Rotate and origin
	private float tx, ty; // Translate
	private boolean mApplied = false;
}
