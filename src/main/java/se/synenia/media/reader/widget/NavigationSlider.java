/*
 * Draws a horizontal bar of colored sections in which every added item gets an equal share of the
 * width, and consecutive items with the same section color merge into one section. On its first
 * draw that has items, it waits two seconds and then slides itself down by changing translationY
 * to a collapsed offset. Until that slide ends, it paints each section's title rotated inside the
 * bar. Afterwards it paints a triangle marker above the current item instead and starts reacting
 * to touch: pressing expands the bar, and lifting or cancelling collapses it. init() recomputes
 * the slide factors from the height on every size change.
 */
package se.synenia.media.reader.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;

import se.synenia.media.reader.model.Font;
import se.synenia.media.reader.model.FontWeight;

public class NavigationSlider extends View {
    /**
     * One run of consecutive items sharing a section color; the color, text color and title come
     * from the item that started the run.
     */
    public static class Section {
        public final int mSectionColor;
        public final int mTextColor;
        public final String mTitle;
        public final ArrayList<String> mItems = new ArrayList<>();

        public Section(int sectionColor, int textColor, String title) {
            mSectionColor = sectionColor;
            mTextColor = textColor;
            mTitle = title;
        }

        public void addItem(String item) {
            mItems.add(item);
        }
    }

    private static final String TAG = NavigationSlider.class.getSimpleName();

    private final ArrayList<Section> mSections = new ArrayList<>();
    private int mItemCount = 0;
    private int mCurrentItem = 0;
    private boolean mInitialAnimationCompleted = false;
    private ValueAnimator mAnimator;
    private boolean mFirstDraw = true;

    private float mMarkerHeight = 10;
    private float mTargetHeight = 26;
    private float mInitialHeight = 0;
    /**
     * Fractions passed to setSlideFactor; init() recomputes both from the view's height, so these
     * starting values last only until the first size change.
     */
    private float mExpandedFactor = 1.0f;
    private float mCollapsedFactor = 1 / 3f;

    private final Rect mItemRect = new Rect();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Typeface regularFont;

    public NavigationSlider(Context context) {
        this(context, null);
    }

    public NavigationSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);

        mMarkerHeight *= getResources().getDisplayMetrics().density;
        mTargetHeight *= getResources().getDisplayMetrics().density;
        regularFont = Font.LATO.getTypeface(context, FontWeight.REGULAR);
    }

    /**
     * Any running slide is cancelled first so two animators never drive translationY at once; each
     * decelerated frame value goes to setSlideFactor.
     */
    private void animateSlide(float start, float end, long duration) {
        stopAnimation();

        mAnimator = ValueAnimator.ofFloat(start, end);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mInitialAnimationCompleted = true;
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float value = (float)animator.getAnimatedValue();
                setSlideFactor(value);
            }
        });
        mAnimator.setDuration(duration);
        mAnimator.start();
    }

    /**
     * Fills an upward-pointing triangle with its base on the rect's bottom edge and its apex at
     * the middle of the top edge.
     */
    private void drawTriangle(Canvas canvas, Rect rect, int color) {
        final Paint paint = mPaint;
        paint.setColor(color);

        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(rect.left, rect.bottom);
        path.lineTo(rect.centerX(), rect.top);
        path.lineTo(rect.right, rect.bottom);
        path.lineTo(rect.left, rect.bottom);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Example: with height 200, paddingTop 0 and mTargetHeight 52 px (26 dp at density 2),
     * mInitialHeight is 200, mExpandedFactor 0.26 and mCollapsedFactor about 0.173.
     */
    private void init() {
        mInitialHeight = getHeight() - getPaddingTop();
        mExpandedFactor = mTargetHeight / mInitialHeight;
        mCollapsedFactor = mExpandedFactor * 2 / 3;
    }

    /**
     * Factor 1 gives no offset; a smaller factor shifts the view down by (1 - value) *
     * mInitialHeight. With the numbers from init(), the expanded factor shifts it by 148 px
     * (mInitialHeight minus mTargetHeight) and the collapsed factor by about 165 px.
     */
    private void setSlideFactor(float value) {
        setTranslationY((1 - value) * mInitialHeight);
    }

    private void stopAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    /**
     * Only the last section is compared, so an item whose color matches an earlier, non-adjacent
     * section starts a new section; textColor and title are used only when a section is created.
     */
    public void addItem(int sectionColor, int textColor, String item, String title) {
        Section section = null;
        if (!mSections.isEmpty()) {
            section = mSections.get(mSections.size() - 1);
        }
        if (section == null || section.mSectionColor != sectionColor) {
            section = new Section(sectionColor, textColor, title);
            mSections.add(section);
        }
        section.addItem(item);
        ++mItemCount;
    }

    public void clearItems() {
        mSections.clear();
        mItemCount = 0;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mItemCount == 0) {
            return;
        }

        final int ww = getWidth();
        final int hh = getHeight();
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int startY = getPaddingTop() + (int)mMarkerHeight;
        final int stopY = hh - getPaddingBottom();
        final ArrayList<Section> sections = mSections;
        final int itemCount = mItemCount;
        final double itemWidth = (ww - paddingLeft - paddingRight) / (double)itemCount;
        // Example: width 300, no padding and 6 items give 50 px per item. Starting half a pixel
        // left and rounding with ceil rounds each boundary to the nearest pixel, so a two-item
        // section spans ceil(-0.5)=0 to ceil(99.5)=100, and the next section starts exactly where
        // this one ends.
        double x = paddingLeft - 0.5;
        Section currentSection = null;

        mPaint.setTextSize(26);
        mPaint.setTypeface(regularFont);

        for (int itemStartIndex = 0, sectionsIndex = 0, sectionsSize = sections.size();
             sectionsIndex < sectionsSize; ++sectionsIndex) {
            final NavigationSlider.Section sect = sections.get(sectionsIndex);
            final int numItems = sect.mItems.size();

            double x0 = x;
            x += numItems * itemWidth;
            int left = (int)Math.ceil(x0);
            final int right = (int)Math.ceil(x);

            final Paint paint = mPaint;
            paint.setColor(sect.mSectionColor);
            mItemRect.set(left, startY, right, stopY);
            canvas.drawRect(mItemRect, paint);

            if (!mInitialAnimationCompleted) {
                paint.getTextBounds(sect.mTitle, 0, sect.mTitle.length(), mItemRect);

                // The title is drawn a quarter turn rotated, so its width must fit the bar's
                // height and its height the section's width; titles that don't fit are skipped.
                if (mItemRect.width() < stopY - startY && mItemRect.height() < right - left) {
                    // Rotating by 90 degrees maps a bounds center (cx, cy) to (-cy, cx), so adding
                    // centerY to the x offset and subtracting centerX from the y offset lands the
                    // text's center on the section's center.
                    final int offsetX = (int)(x0 + x) / 2 + mItemRect.centerY();
                    final int offsetY = (startY + stopY) / 2 - mItemRect.centerX();

                    canvas.translate(offsetX, offsetY);
                    canvas.rotate(90);
                    paint.setColor(sect.mTextColor);
                    canvas.drawText(sect.mTitle, 0, 0, paint);
                    canvas.rotate(-90);
                    canvas.translate(-offsetX, -offsetY);
                }
            }

            if (mCurrentItem >= itemStartIndex && mCurrentItem < itemStartIndex + sect.mItems.size()) {
                currentSection = sect;
            }
            itemStartIndex += sect.mItems.size();
        }

        if (mInitialAnimationCompleted) {
            double x0 = paddingLeft - 0.5 + itemWidth * mCurrentItem;
            int left = (int)Math.ceil(x0);
            final int right = (int)Math.ceil(x0 + itemWidth);
            // The marker fills the mMarkerHeight strip above the bars and overlaps them by one
            // pixel.
            mItemRect.set(left, startY - (int)mMarkerHeight, right, startY + 1);
            // currentSection is null if mCurrentItem is outside 0..itemCount-1, and no marker is
            // drawn then.
            if (currentSection != null) {
                drawTriangle(canvas, mItemRect, currentSection.mSectionColor);
            }
        }

        // Happens once per view, since the flag is never set back; the slide goes from no offset
        // to the collapsed factor.
        if (mFirstDraw) {
            mFirstDraw = false;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateSlide(1.0f, mCollapsedFactor, 500);
                }
            }, 2000);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        init();

        // After the first slide, a size change quickly re-collapses with the new factors so the
        // offset matches the new height.
        if (mInitialAnimationCompleted) {
            animateSlide(mExpandedFactor, mCollapsedFactor, 100);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mInitialAnimationCompleted) {
            return false;
        }

        switch (event.getActionMasked()) {
        default:
            return false;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            animateSlide(mExpandedFactor, mCollapsedFactor, 100);
            break;

        case MotionEvent.ACTION_DOWN:
            animateSlide(mCollapsedFactor, mExpandedFactor, 100);
            return true;
        }

        // ACTION_DOWN returns true above, so the rest of the gesture, including the up or cancel
        // that collapses the bar, comes back here.
        return false;
    }

    public void setCurrentItem(int item) {
        mCurrentItem = item;
        invalidate();
    }
}
