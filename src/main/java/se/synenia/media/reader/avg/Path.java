/*
 * Builds and draws one Android path per frame from an animated start point and a list of path
 * parts. apply blends the start position between two keyframes, lets each part append its segments
 * using frame indices clamped to that part's own frame count, transforms the whole path by the
 * context matrix and sets mApplied. aboutToApplyState then closes, draws and rewinds the path, so
 * nothing is drawn unless apply ran first.
 */
package se.synenia.media.reader.avg;

import java.util.ArrayList;
import java.util.List;

public class Path implements GraphicalState {
	private final List<PathPart> mPathStateChanges = new ArrayList<PathPart>();
	private final android.graphics.Path mPath = new android.graphics.Path();
	private final Point mStartingPosFrames[];
	private final FillType mFillType;

	public Path(Point[] startingPos, FillType fillType) {
		mStartingPosFrames = startingPos;
		mFillType = fillType;
	}

	/**
	 * Keeps a frame index inside the part's range: with a one-frame part, index 5 becomes 0, and
	 * index -2 also becomes 0.
	 */
	private int clampToFrameCount(int frameInformation, PathPart part){
		if(frameInformation<0)
			return 0;
		else {
			int frameCount = part.getFrameCount();
			if(frameInformation>=frameCount)
				return frameCount-1;
			else
				return frameInformation;
		}
	}

	@Override
	public void aboutToApplyState(GraphicalState nextAppliedState, DrawContext drawContext) {
		if (!mApplied) return; // Not currently applied, nothing to draw
		// The path is closed and drawn with the context paint, then rewound so the next apply
		// starts from an empty path.
		mPath.close();
		drawContext.canvas.drawPath(mPath, drawContext.paint);
	    mPath.rewind();

	    mApplied = false;
	}

	public void addPathStateChange(PathPart m){
		mPathStateChanges.add(m);
	}

	@Override
	public void apply(DrawContext drawContext, int frameInformation, float fractional) {
		// Sanity check :
		if (frameInformation < 0) {
			frameInformation = 0;
			fractional = 0;
		} else if (frameInformation >= mStartingPosFrames.length && mStartingPosFrames.length>0) {
			frameInformation = mStartingPosFrames.length-1;
			fractional = 1.0f;
		}

		mPath.setFillType(mFillType.toNative());

		if(mStartingPosFrames.length>0) {
			Point p0 = mStartingPosFrames[frameInformation];
			Point p1 = p0;
			// On the last keyframe p1 stays equal to p0, so fractional has no effect there.
			if (frameInformation<mStartingPosFrames.length-1) {
				p1 = mStartingPosFrames[frameInformation + 1];
			}
			// Linear blend: with fractional 0.25, p0.x 0 and p1.x 8, xPos is 0*0.75 + 8*0.25 = 2.
			float mix = 1.0f - fractional;
			float xPos = p0.x * mix + p1.x * fractional;
			float yPos = p0.y * mix + p1.y * fractional;
			mPath.moveTo(xPos, yPos);
		}

		for(PathPart stateChange : mPathStateChanges){
			int frame = clampToFrameCount(frameInformation, stateChange);
			// The next frame is clamped on its own, so on a part's last frame both indices are
			// equal.
			int nextFrame = clampToFrameCount(frameInformation+1, stateChange);
			stateChange.apply(mPath,frame,nextFrame, fractional);
		}

		// The matrix is applied after all parts are appended, so it moves the start point and
		// every segment together.
		mPath.transform(drawContext.getMatrix());

		mApplied = true;
	}

	public FillType getFillType(){
		return mFillType;
	}

	public Point[] getStartingPosFrames(){
		return mStartingPosFrames;
	}

	public List<PathPart> getStateChanges(){
		return mPathStateChanges;
	}

	/**
	 * Set by apply and cleared after drawing, so aboutToApplyState never draws a path that was not
	 * built.
	 */
	private boolean mApplied = false;
}
