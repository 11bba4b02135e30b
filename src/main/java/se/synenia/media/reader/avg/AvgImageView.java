package se.synenia.media.reader.avg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import se.synenia.media.reader.utils.AnimatedValue;

/**
 * Shows an AvgImage fitted into the view, or, while the image is empty, the ImageView's own
 * drawable. The frame shown animates forward to the last frame or backwards to the first.
 */
public class AvgImageView extends AppCompatImageView {
	private static final double ANIMATION_DURATION = 0.3; // Seconds

	/**
	 * An empty 1x1 image instead of null, so no method needs a null check; onDraw then falls back
	 * to the drawable.
	 */
	private AvgImage avgImage = new AvgImage(1, 1);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix matrix = new Matrix();
	private final RectF canvasRect = new RectF();
	private final RectF contentRect = new RectF();
	/**
	 * Driven by the animation, it stays between 0 and the last frame index.
	 */
	private float framePosition = 0;

	private final AnimatedValue frameAnimation = new AnimatedValue() {
		@Override
		public void onValueUpdated(float value) {
			framePosition = value;
			invalidate();
		}
	};

	public AvgImageView(Context context) {
		this(context, null);
	}

	public AvgImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AvgImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		paint.setStyle(Paint.Style.FILL);
	}

	public void animateBackwards() {
		frameAnimation.from().to(0, ANIMATION_DURATION).animate();
	}

	public void animateForward() {
		// Reads the frame count now, so a one-frame image targets 0 and does not move. An image
		// set later does not change this target.
		frameAnimation.from().to(avgImage.getFrameCount() - 1, ANIMATION_DURATION).animate();
	}

	public AvgImage getAvgImage() {
		return avgImage;
	}

	public void setAvgImage(int rawResourceId) {
		setAvgImage(AvgParser.createFromRawResourceId(getResources(), rawResourceId));
	}

	/**
	 * Null (an image that could not be parsed) leaves the view with an empty image.
	 */
	public void setAvgImage(AvgImage avgImage) {
		this.avgImage = avgImage != null ? avgImage : new AvgImage(1, 1);
		invalidate();
	}

	/**
	 * Colours the image's foreground, and tints the drawable shown while the image is empty.
	 */
	public void setColor(int color) {
		avgImage.setColor(color);
		setColorFilter(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (avgImage.isEmpty()) {
			super.onDraw(canvas);
			return;
		}

		canvasRect.set(0, 0, avgImage.getCanvasWidth(), avgImage.getCanvasHeight());
		// Uses the padded area, so the image never draws into the padding.
		contentRect.set(getPaddingLeft(), getPaddingTop(),
				getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		// CENTER keeps the aspect ratio. For example, a 100x50 canvas in a 200x200 area scales by
		// 2 to 200x100, leaving 50 pixels above and below.
		matrix.setRectToRect(canvasRect, contentRect, Matrix.ScaleToFit.CENTER);

		// The whole part picks the frame and the rest is the fraction toward the next; 2.75 draws
		// frame 2 at 0.75.
		int frame = (int) framePosition;
		avgImage.draw(canvas, paint, matrix, frame, framePosition - frame);
	}
}
