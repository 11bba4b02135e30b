/*
 * Positions child views along each axis using start, end or center anchors, sibling references,
 * margins, size policies and optional aspect ratios. When children are added or removed, the order
 * is cleared; updateDependencyOrder rebuilds it so that a child comes after every sibling it
 * references. onMeasure walks that order, measures each child, keeps a rectangle per child in
 * childRects and sizes itself from their union. onLayout walks the same order, places each child
 * inside bounds narrowed by already placed siblings, and can then shift all children together by
 * gravity before running queued jobs. The scratch rectangles and the four AnchorPos fields are
 * overwritten for each child, so these passes must not interleave.
 */
package se.synenia.media.reader.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import se.synenia.media.reader.R;
import se.synenia.media.reader.touch_dispatcher.TouchEventDispatcher;
import se.synenia.media.reader.utils.ViewUtils;

@SuppressWarnings("all")
public class MagicLayout extends ViewGroup {

	private static final String TAG = MagicLayout.class.getSimpleName();

	/**
	 * Has neither the SHRINK nor the EXPAND bit, so the Anchor methods keep the child's own size
	 * and report CANNOT_SHRINK or CANNOT_EXPAND whenever it differs from the range.
	 */
	public static final int FIXED = 0;
	/*
	 * Expands by setting anchors at start and end. E.g. when aligning
	 * two sides it stretches so both anchors have the requested distance.
	 */
	public static final int EXPAND = 1 << 0;
	/*
	 * Shrinks by setting anchors at start and end. E.g. when aligning
	 * two sides it shrinks so both anchors are in their position and
	 * set the size after that.
	 */
	public static final int SHRINK = 1 << 1;
	/*
	 * Both shrinks and expands. E.g. if alignParentLeft and alignParentRight
	 * are set, the left anchor is parent.left and the right anchor parent.right.
	 */
	public static final int ANY = SHRINK | EXPAND;
	public static final int FIT = 1 << 2;

	public static final int EXPAND_FLAG = EXPAND;
	public static final int SHRINK_FLAG = SHRINK;

	/**
	 * Result flag stored with each computed edge: OK when the edge lands where the policy allows,
	 * otherwise which adjustment the size policy did not permit.
	 */
	public enum AnchorStatus {OK, CANNOT_SHRINK, CANNOT_EXPAND}
	/**
	 * Each constant computes one edge of a child on one axis inside [rangeMin, rangeMax], using
	 * min(childSize, maxSize) as the size. For example START with range 10..110, child 60 and
	 * maxSize 80: the size 60 is below the range size 100, so with EXPAND the end is 110 (OK), and
	 * without it the end is 70 (CANNOT_EXPAND).
	 */
	public enum Anchor {

		START {
			@Override public AnchorPos getEnd(AnchorPos anchorPos, int childSize, int prioType, int maxSize, int rangeMin, int rangeMax) {
				int rangeSize = rangeMax - rangeMin;
				int minimumSize = Math.min(childSize, maxSize);
				if (minimumSize > rangeSize) {
					if ((prioType & SHRINK) != 0) {
						return anchorPos.set(rangeMax, AnchorStatus.OK);
					} else {
						return anchorPos.set(rangeMin + minimumSize, AnchorStatus.CANNOT_SHRINK);
					}
				} else if (minimumSize < rangeSize) {
					if ((prioType & EXPAND) != 0) {
						return anchorPos.set(rangeMax, AnchorStatus.OK);
					} else {
						return anchorPos.set(rangeMin + minimumSize, AnchorStatus.CANNOT_EXPAND);
					}
				} else {
					return anchorPos.set(rangeMax, AnchorStatus.OK);
				}
			}
			@Override
			public AnchorPos getStart(AnchorPos anchorPos, int childSize, int prioType, int maxSize, int rangeMin, int rangeMax) {
				return anchorPos.set(rangeMin, AnchorStatus.OK);
			}
			@Override public int getRangeValue(int rangeSize) {
				return 0;
			}
		},
		END {
			@Override public AnchorPos getEnd(AnchorPos anchorPos, int childSize, int prioType, int maxSize, int rangeMin, int rangeMax) {
				return anchorPos.set(rangeMax, AnchorStatus.OK);
			}

			@Override
			public AnchorPos getStart(AnchorPos anchorPos, int childSize, int prioType, int maxSize, int rangeMin, int rangeMax) {
				int rangeSize = rangeMax - rangeMin;
				int minimumSize = Math.min(childSize, maxSize);
				if (minimumSize > rangeSize) {
					if ((prioType & SHRINK) != 0) {
						return anchorPos.set(rangeMin, AnchorStatus.OK);
					} else {
						return anchorPos.set(rangeMax - minimumSize, AnchorStatus.CANNOT_SHRINK);
					}
				} else if (minimumSize < rangeSize) {
					if ((prioType & EXPAND) != 0) {
						return anchorPos.set(rangeMin, AnchorStatus.OK);
					} else {
						return anchorPos.set(rangeMax - minimumSize, AnchorStatus.CANNOT_EXPAND);
					}
				} else {
					return anchorPos.set(rangeMin, AnchorStatus.OK);
				}
			}
			@Override public int getRangeValue(int rangeSize) {
				return rangeSize;
			}
		},
		/**
		 * Centers the child when it keeps its own size: range 0..100 with size 31 gives start 50 -
		 * 15 = 35 and end 35 + 31 = 66. The end is computed as start plus size, so odd sizes keep
		 * their exact width.
		 */
		CENTER {
			@Override public AnchorPos getEnd(AnchorPos anchorPos, int childSize, int prioType, int maxSize, int rangeMin, int rangeMax) {
				int rangeSize = rangeMax - rangeMin;
				int rangeCenter = (rangeMin + rangeMax) / 2;
				int minimumSize = Math.min(childSize, maxSize);
				if (minimumSize > rangeSize) {
					if ((prioType & SHRINK) != 0) {
						return anchorPos.set(rangeMax, AnchorStatus.OK);
					} else {
						return anchorPos.set(rangeCenter - minimumSize / 2 + minimumSize, AnchorStatus.CANNOT_SHRINK);
					}
				} else if (minimumSize < rangeSize) {
					if ((prioType & EXPAND) != 0) {
						return anchorPos.set(rangeMax, AnchorStatus.OK);
					} else {
						return anchorPos.set(rangeCenter - minimumSize / 2 + minimumSize, AnchorStatus.CANNOT_EXPAND);
					}
				} else {
					return anchorPos.set(rangeMax, AnchorStatus.OK);
				}
			}

			@Override public AnchorPos getStart(AnchorPos anchorPos, int childSize, int prioType, int maxSize, int rangeMin, int rangeMax) {
				int rangeSize = rangeMax - rangeMin;
				int rangeCenter = (rangeMax + rangeMin) / 2;
				int minimumSize = Math.min(childSize, maxSize);
				if (minimumSize > rangeSize) {
					if ((prioType & SHRINK) != 0) {
						return anchorPos.set(rangeMin, AnchorStatus.OK);
					} else {
						return anchorPos.set(rangeCenter - minimumSize / 2, AnchorStatus.CANNOT_SHRINK);
					}
				} else if (minimumSize < rangeSize) {
					if ((prioType & EXPAND) != 0) {
						return anchorPos.set(rangeMin, AnchorStatus.OK);
					} else {
						return anchorPos.set(rangeCenter - minimumSize / 2, AnchorStatus.CANNOT_EXPAND);
					}
				} else {
					return anchorPos.set(rangeMin, AnchorStatus.OK);
				}
			}

			@Override public int getRangeValue(int rangeSize) {
				return rangeSize / 2;
			}
		};

		/**
		 * Both edge methods write into the passed AnchorPos and return it, so callers can reuse
		 * one instance per edge.
		 */
		public abstract AnchorPos getEnd(AnchorPos anchorPos, int childSize, int prioType, int maxSize, int rangeMin, int rangeMax);
		public abstract AnchorPos getStart(AnchorPos anchorPos, int childSize, int prioType, int maxSize, int rangeMin, int rangeMax);
		/**
		 * Offset of this anchor's point inside a range of the given size: 0 for START, the full
		 * size for END and half of it for CENTER.
		 */
		public abstract int getRangeValue(int rangeSize);
	}
	/**
	 * One point on one axis of a view: the anchor kind applied to [rangeMin, rangeMax]. With
	 * rangeMin 20, rangeMax 120 and CENTER, getRangeValue returns 20 + 50 = 70.
	 */
	public static class ViewAnchor {
		public Anchor anchor;
		public View view;
		public int rangeMin, rangeMax;

		public int getRangeValue() {
			return rangeMin + anchor.getRangeValue(rangeMax - rangeMin);
		}
		public void set(Anchor anchor, View view, int rangeMin, int rangeMax) {
			this.anchor = anchor;
			this.view = view;
			this.rangeMin = rangeMin;
			this.rangeMax = rangeMax;
		}
	}

	/**
	 * Places the child so that its self point meets the target point, shifted by offset. With the
	 * target at END of 0..300 (300), self at CENTER of 0..100 (50) and offset 10, the start is 300
	 * - 50 + 10 = 260.
	 */
	public static class RelativeAnchor {
		public ViewAnchor self = new ViewAnchor();
		public ViewAnchor target = new ViewAnchor();

		public int offset = 0;

		public float getStartX(MagicLayout topView) {
			// A target that belongs to a view is first mapped into the coordinates of topView;
			// without a view the target value is used as it is.
			if (target.view != null) {
				return ViewUtils.toAncestorX(target.getRangeValue(), topView, target.view) - self.getRangeValue() + offset;
			} else {
				return target.getRangeValue() - self.getRangeValue() + offset;
			}
		}
		public float getStartY(MagicLayout topView) {
			if (target.view != null) {
				return ViewUtils.toAncestorY(target.getRangeValue(), topView, target.view) - self.getRangeValue() + offset;
			} else {
				return target.getRangeValue() - self.getRangeValue() + offset;
			}
		}
		/**
		 * Both anchors are START, whose range value is always 0, so the two range maxima do not
		 * change the start this produces.
		 */
		public void setFallback(ViewGroup parentView, View childView, int parentRangeMax, int childRangeMax) {
			self.set(Anchor.START, childView, 0, childRangeMax);
			target.set(Anchor.START, parentView, 0, parentRangeMax);
		}
	}

	/**
	 * Mutable holder for one computed edge; set and setOk return this so calls can be chained or
	 * returned directly.
	 */
	public static class AnchorPos {
		public int pos;
		public AnchorStatus status;

		private AnchorPos(){};

		public AnchorPos set(int pos, AnchorStatus status) {
			this.pos = pos;
			this.status = status;
			return this;
		}
		public AnchorPos setOk(int pos) {
			this.pos = pos;
			status = AnchorStatus.OK;
			return this;
		}
		@Override public String toString() {
			return "pos "+ pos +" "+ status;
		}
	}

	/**
	 * Width divided by height, applied by getTargetSize to whichever dimension mSlaveDimension
	 * selects.
	 */
	private float mLayoutAspect = 1.0f;
	private SlaveDimension mSlaveDimension = SlaveDimension.NONE;

	/**
	 * Becomes true only when the gravity attribute is present; it turns on the shift pass at the
	 * end of onLayout.
	 */
	private boolean gravitySpecified = false;
	/**
	 * Children in dependency order. An empty list means the order must be rebuilt; it is cleared
	 * on child add or remove, on a changed layout and when measuring yields a zero size.
	 */
	private List<View>      orderedChildren = new ArrayList<View>();
	private boolean inUpdateDependencyOrder = false;
	/**
	 * Measured rectangle of each child, including or excluding margins, positioned relative to
	 * siblings by updateChildRects. An entry is created when a child is added, so onMeasure can
	 * fetch it without a null check.
	 */
	private Map<View, Rect> childRects  = new HashMap<View, Rect>();

	/**
	 * Scratch rectangles reused for every child so layout passes do not allocate.
	 */
	private Rect   parentBounds = new Rect();
	private Rect   alignmentBounds = new Rect();
	private Rect   childBounds = new Rect();

	private RectF srcRectF = new RectF();

	private final int[]     measuredSizeArray   = new int[2];
	private final ViewUtils.Size bounds         = new ViewUtils.Size();

	private AnchorPos left   = new AnchorPos();
	private AnchorPos top    = new AnchorPos();
	private AnchorPos right  = new AnchorPos();
	private AnchorPos bottom = new AnchorPos();

	private TouchEventDispatcher touchEventDispatcher;

	/**
	 * Held in a field so every post in onMeasure passes the same Runnable instance.
	 */
	private final Runnable requestLayout = this::requestLayout;
	/**
	 * One-shot callbacks: each runs at the end of the next onLayout and the list is then cleared.
	 */
	private List<Runnable> onLayoutChangeJobs = new ArrayList<>();

	private final MeasureResolver measureResolver = new MeasureResolver();

	private final Gravity gravity;

	public MagicLayout(Context context) {
		this(context, null);
	}

	public MagicLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@SuppressWarnings("all")
	public MagicLayout(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Attribute indexes 0, 1 and 2 hold gravity, aspect and the slave dimension; the enum
		// attributes must be valid ordinals, since they index values() directly.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MagicLayout);

		mLayoutAspect = a.getFloat(1, mLayoutAspect);

		mSlaveDimension = SlaveDimension.values()[a.getInt(2, mSlaveDimension.ordinal())];

		if (a.hasValue(0)) {
			gravity = Gravity.values()[a.getInt(0, 0)];
			gravitySpecified = true;
		} else {
			gravity = Gravity.TOP_LEFT;
		}

		a.recycle();

		// Clearing the order makes the next updateDependencyOrder rebuild it with the new set of
		// children. ViewGroup keeps a single hierarchy listener, so setting another one would stop
		// this bookkeeping.
		OnHierarchyChangeListener onHierarchyChangeListener = new OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				orderedChildren.clear();
				childRects.put(child, new Rect());
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
				orderedChildren.clear();
				childRects.remove(child);
			}
		};
		setOnHierarchyChangeListener(onHierarchyChangeListener);
	}

	/**
	 * Each side is moved inward by its padding only if left <= right and top <= bottom still hold;
	 * otherwise that side is left unchanged and a warning is logged. Width 10 with padding 6 on
	 * both sides gives left 6, then right would be 4 < 6, so right stays 10.
	 */
	private void addPadding(Rect bounds){
		int paddingLeft   = getPaddingLeft();
		int paddingTop    = getPaddingTop();
		int paddingRight  = getPaddingRight();
		int paddingBottom = getPaddingBottom();

		if (bounds.left + paddingLeft <= bounds.right) {
			bounds.left += paddingLeft;
		} else {
			Log.w(TAG, "Layout error. left > right", new Exception());
		}

		if (bounds.top + paddingTop <= bounds.bottom) {
			bounds.top += paddingTop;
		} else {
			Log.w(TAG, "Layout error. top > bottom", new Exception());
		}

		if (bounds.right - paddingRight >= bounds.left) {
			bounds.right -= paddingRight;
		} else {
			Log.w(TAG, "Layout error. left > right", new Exception());
		}

		if (bounds.bottom - paddingBottom >= bounds.top) {
			bounds.bottom -= paddingBottom;
		} else {
			Log.w(TAG, "Layout error. top > bottom", new Exception());
		}
	}

	/**
	 * Starts from the padded parent bounds and narrows them to the edges of referenced visible
	 * siblings. Then it subtracts margins that are evaluated against the full bounds size. It
	 * reads the siblings' current positions, so those siblings must already be laid out in this
	 * pass, which the dependency order ensures. The returned Rect is the shared alignmentBounds
	 * field.
	 */
	private Rect calculateAlignmentBounds(View view, Rect bounds) {
		MagicLayoutParams   params    = (MagicLayoutParams) view.getLayoutParams();
		MagicLayoutParams.AttributeEvaluator eval  = params.getLayoutEvaluator();
		alignmentBounds.set(bounds);
		float translateX = view.getTranslationX();
		float translateY = view.getTranslationY();

		View aboveView = getVisibleViewById(params.getAboveId());
		if (aboveView != null) {
			// Subtracting this child's own translation means its edge meets the sibling's edge
			// once the translation is applied.
			int bottom = (int) (getVisibleRect(aboveView).top - translateY);
			alignmentBounds.bottom = bottom;
			if (alignmentBounds.top > bottom) {
				alignmentBounds.top = bottom;
				if (!params.isConstrainedByParent()) {
					Log.w(TAG, "Layout error. top > bottom", new Exception());
				}
			}
		}

		View belowView = getVisibleViewById(params.getBelowId());
		if (belowView != null) {
			int top = (int) (getVisibleRect(belowView).bottom - translateY);
			alignmentBounds.top = top;
			if (alignmentBounds.bottom < top) {
				alignmentBounds.bottom = top;
				if (!params.isConstrainedByParent()) {
					Log.w(TAG, "Layout error. bottom < top", new Exception());
				}
			}
		}

		View leftOfView = getVisibleViewById(params.getToLeftOfId());
		if (leftOfView != null) {
			int right = (int) (getVisibleRect(leftOfView).left - translateX);
			alignmentBounds.right = right;
			if (alignmentBounds.left > right) {
				alignmentBounds.left = right;
				if (!params.isConstrainedByParent()) {
					Log.w(TAG, "Layout error. left > right", new Exception());
				}
			}
		}

		View rightOfView = getVisibleViewById(params.getToRightOfId());
		if (rightOfView != null) {
			int left = (int) (getVisibleRect(rightOfView).right - translateX);
			alignmentBounds.left = left;
			if (alignmentBounds.right < left) {
				alignmentBounds.right = left;
				if (!params.isConstrainedByParent()) {
					Log.w(TAG, "Layout error. right < left", new Exception());
				}
			}
		}

		int leftMargin   = eval.getLeftMargin(this, view, bounds.width());
		int topMargin    = eval.getTopMargin(this, view, bounds.height());
		int rightMargin  = eval.getRightMargin(this, view, bounds.width());
		int bottomMargin = eval.getBottomMargin(this, view, bounds.height());

		int left   = alignmentBounds.left + leftMargin;
		int top    = alignmentBounds.top + topMargin;
		int right  = alignmentBounds.right - rightMargin;
		int bottom = alignmentBounds.bottom - bottomMargin;
		alignmentBounds.left = left;
		alignmentBounds.top = top;
		alignmentBounds.right = right;
		alignmentBounds.bottom = bottom;

		// Margins larger than the space collapse both edges to the midpoint: left 100 and right 60
		// become 80 and 80.
		if (left > right) {
			alignmentBounds.right = alignmentBounds.left = (left + right) / 2;
		}

		if (top > bottom) {
			alignmentBounds.bottom = alignmentBounds.top = (top + bottom) / 2;
		}

		return alignmentBounds;
	}

	/**
	 * For an ImageView with a drawable, the drawable's intrinsic ratio is fitted into the size
	 * minus padding, and the padding is added back before dividing. Otherwise the ratio is width
	 * over height, with an ImageView's padding removed first. A zero height yields an infinite or
	 * NaN double, not an exception.
	 */
	private double getAspectRatioOfChild(View child, int width, int height) {
		double widthAbs, heightAbs;
		if (child instanceof ImageView) {
			int   horizontalPadding = child.getPaddingLeft() + child.getPaddingRight();
			int   verticalPadding   = child.getPaddingTop()  + child.getPaddingBottom();
			Drawable drawable = ((ImageView)child).getDrawable();
			if (drawable != null) {
				double aspectRatio = drawable.getIntrinsicWidth() / ((double)drawable.getIntrinsicHeight());
				ViewUtils.SizeF fittedSize  = ViewUtils.fit(width - horizontalPadding, height - verticalPadding, aspectRatio);
				return ((double)fittedSize.width + horizontalPadding) / ((double)fittedSize.height + verticalPadding);
			} else {
				widthAbs  = width  - horizontalPadding;
				heightAbs = height - verticalPadding;
				return widthAbs / heightAbs;
			}
		}
		widthAbs  = width;
		heightAbs = height;
		return widthAbs / heightAbs;
	}

	/**
	 * Union of the stored rectangles of non-GONE children that come before lastChild in dependency
	 * order, or of all of them when lastChild is null. With no such child the result is the empty
	 * rectangle at the origin.
	 */
	private Rect getChildBoundsUpTo(View lastChild) {
		childBounds.set(0, 0, 0, 0);
		boolean firstChild = true;
		for (View child : orderedChildren) {
			if (child == lastChild && lastChild != null) {
				break;
			}
			if (child.getVisibility() == View.GONE) continue;
			Rect rect = childRects.get(child);
			if (rect == null) continue;

			if (firstChild) {
				childBounds.set(rect);
				firstChild = false;
			} else {
				childBounds.union(rect);
			}
		}
		return childBounds;
	}

	/**
	 * Returns the first child that has no references, or none of whose dependencies is still in
	 * the list. A null result means every remaining child depends on another remaining one, which
	 * updateDependencyOrder treats as a cycle.
	 */
	private View getChildWithResolvedDependencies(List<View> children) {
		for (View child : children) {
			MagicLayoutParams params = (MagicLayoutParams) child.getLayoutParams();
			if (!params.hasReferences()) {
				return child;
			}
			boolean noDependencies = true;

			for (View dependency : children) {
				if (params.hasDependencyOn(dependency)) {
					noDependencies = false;
					break;
				}
			}
			if (noDependencies) {
				return child;
			}
		}
		return null;
	}

	private ChildCollection getChildren() {
		return new ChildCollection(this);
	}

	/**
	 * Writes width and height into output[0] and output[1]. MATCH_PARENT takes maxSize, the
	 * evaluator may replace the size, and image content can define WRAP_CONTENT dimensions. The
	 * result is clamped to the evaluator's maximum. A null view gives 0 by 0.
	 */
	private void getMeasuredSize(View view, int[] output, ViewUtils.Size maxSize, boolean fitImage, MagicLayoutParams.PropertyResolver propertyResolver) {
		if (view == null) {
			output[0] = 0;
			output[1] = 0;
			return;
		}

		ViewGroup.LayoutParams params = view.getLayoutParams();
		int width    = params.width;
		int height   = params.height;

		if (width  == ViewGroup.LayoutParams.MATCH_PARENT) width  = maxSize.width;
		if (height == ViewGroup.LayoutParams.MATCH_PARENT) height = maxSize.height;

		int measuredWidth  = view.getMeasuredWidth();
		int measuredHeight = view.getMeasuredHeight();

		boolean usingAspect = false;
		if (params instanceof MagicLayoutParams) {
			MagicLayoutParams.AttributeEvaluator eval = ((MagicLayoutParams) params).getCustomEvaluator(propertyResolver);
			final boolean fixedAspectRatio = ((MagicLayoutParams) params).hasFixedAspectRatio();
			ViewUtils.Size newSize = eval.getLayoutSize(this, view, width, height);
			width  = newSize.width;
			height = newSize.height;

			usingAspect = fixedAspectRatio;

			// When the app layout width or height is set, the evaluator's value replaces the
			// child's own measured size on that axis.
			if (((MagicLayoutParams) params).hasAppLayoutWidth())
				measuredWidth = width;
			if (((MagicLayoutParams) params).hasAppLayoutHeight())
				measuredHeight = height;
		}

		// Applies to a group that wraps a single ImageView when exactly one dimension is
		// WRAP_CONTENT; width != height rules out both being WRAP_CONTENT. fitImage chooses
		// between fitting the image into maxSize and using the image's own size.
		if (view instanceof ViewGroup && (width != height) && (width == LayoutParams.WRAP_CONTENT || height == LayoutParams.WRAP_CONTENT)) {
			ViewGroup group = (ViewGroup) view;
			int childCount = group.getChildCount();
			if (childCount == 1) {
				View child = group.getChildAt(0);
				if (child instanceof ImageView) {
					ViewUtils.Size size = null;
					if (fitImage) {
						size = ViewUtils.fitOrFill((ImageView) child, maxSize);
					} else {
						size = ViewUtils.getImageSize((ImageView) child);
					}
					if (size != null) {
						if (width == LayoutParams.WRAP_CONTENT) {
							measuredWidth = size.width;
						}
						if (height == LayoutParams.WRAP_CONTENT) {
							measuredHeight = size.height;
						}
					}
				}
			}
		}

		if (view instanceof ImageView) {
			ViewUtils.Size size = null;
			if (fitImage) {
				size = ViewUtils.fitOrFill((ImageView) view, maxSize);
			} else {
				size = ViewUtils.getImageSize((ImageView) view);
			}
			if (size != null) {
				int horizontalPadding = view.getPaddingLeft() + view.getPaddingRight();
				int verticalPadding   = view.getPaddingTop()  + view.getPaddingBottom();
				if (width == LayoutParams.WRAP_CONTENT) {
					measuredWidth = size.width;
					// With a fixed aspect ratio and a concrete height, the width is derived from
					// the image's proportions at that height minus vertical padding, and then the
					// horizontal padding is added.
					if (height != LayoutParams.WRAP_CONTENT && height != LayoutParams.MATCH_PARENT && usingAspect) {
						measuredWidth = size.getWidthInside((double) Integer.MAX_VALUE, height - verticalPadding) + horizontalPadding;
					}
				}
				if (height == LayoutParams.WRAP_CONTENT) {
					measuredHeight = size.height;
					if (width != LayoutParams.WRAP_CONTENT && width != LayoutParams.MATCH_PARENT && usingAspect) {
						measuredHeight = size.getHeightInside(width - horizontalPadding, (double) Integer.MAX_VALUE) + verticalPadding;
					}
				}
			}
		}

		if (params instanceof MagicLayoutParams) {
			MagicLayoutParams.AttributeEvaluator eval = ((MagicLayoutParams) params).getCustomEvaluator(propertyResolver);
			output[0] = Math.min(measuredWidth, eval.getLayoutMaxWidth(this, view));
			output[1] = Math.min(measuredHeight, eval.getLayoutMaxHeight(this, view));
		} else {
			output[0] = measuredWidth;
			output[1] = measuredHeight;
		}
	}

	/**
	 * Derives the slave dimension from the other one, rounding by adding 0.5. For example, HEIGHT
	 * slave with width 300 and aspect 1.5 gives height 200. WIDTH slave with height 101 gives
	 * width (int)(151.5 + 0.5) = 152.
	 */
	private ViewUtils.Size getTargetSize(int width, int height) {
		switch (mSlaveDimension) {
			case NONE:
				// Use given width/height.
				break;
			case WIDTH:
				width = (int) (height * mLayoutAspect + 0.5f);
				break;
			case HEIGHT:
				height = (int) (width / mLayoutAspect + 0.5f);
				break;
		}
		return new ViewUtils.Size(width, height);
	}

	/**
	 * The child's full size, mapped through ViewUtils into this layout's coordinates; the input
	 * rectangle is the reused srcRectF field.
	 */
	private RectF getVisibleRect(View child) {
		srcRectF.set(0, 0, child.getWidth(), child.getHeight());
		return ViewUtils.toAncestorCoords(srcRectF, this, child);
	}

	/**
	 * An id of 0, an unknown id or a GONE view all give null, so references to GONE siblings are
	 * ignored when aligning.
	 */
	private View getVisibleViewById(int id) {
		if (id == 0) return null;
		View view = findViewById(id);
		if (view == null) return null;
		if (view.getVisibility() == View.GONE) return null;
		return view;
	}

	/**
	 * Removes padding from each available dimension, floored at 0. A non-positive dimension means
	 * unbounded and becomes Integer.MAX_VALUE. Width 400 with padding 16 + 16 gives 368.
	 */
	private ViewUtils.Size makeBounds(ViewUtils.Size available) {
		int pw = getPaddingLeft() + getPaddingRight();
		int ph = getPaddingTop()  + getPaddingBottom();
		int width, height;
		if (available.width > 0) {
			width = Math.max(0, available.width - pw);
		} else {
			width = Integer.MAX_VALUE;
		}

		if (available.height > 0) {
			height = Math.max(0, available.height - ph);
		} else {
			height = Integer.MAX_VALUE;
		}
		return new ViewUtils.Size(width, height);
	}

	private int min(int value1, int value2, int value3) {
		if (value1 < value2 && value1 < value3) return value1;
		if (value2 < value3) return value2;
		return value3;
	}

	/**
	 * Moves each referenced sibling's stored rectangle so it sits against this child's edge, then
	 * repeats this from that sibling. The union in getChildBoundsUpTo then covers the stacked
	 * arrangement. Example: a child at 0,0,100,50 that is above a sibling stored at 0,0,80,40
	 * moves the sibling to 0,50,80,90.
	 */
	private void updateChildRects(View child, int left, int top, int right, int bottom) {
		MagicLayoutParams params = (MagicLayoutParams) child.getLayoutParams();
		View dependency;
		Rect dependentRect;

		if (params.isAboveView()) {
			dependency = getVisibleViewById(params.getAboveId());
			if (dependency != null) {
				dependentRect = childRects.get(dependency);
				dependentRect.offsetTo(dependentRect.left, bottom);
				updateChildRects(dependency, dependentRect.left, dependentRect.top, dependentRect.right, dependentRect.bottom);
			}

		}

		if (params.isBelowView()) {
			dependency = getVisibleViewById(params.getBelowId());
			if (dependency != null) {
				dependentRect = childRects.get(dependency);
				dependentRect.offsetTo(dependentRect.left, top - dependentRect.height());
				updateChildRects(dependency, dependentRect.left, dependentRect.top, dependentRect.right, dependentRect.bottom);
			}
		}

		if (params.isToLeftOfView()) {
			dependency = getVisibleViewById(params.getToLeftOfId());
			if (dependency != null) {
				dependentRect = childRects.get(dependency);
				dependentRect.offsetTo(right, dependentRect.top);
				updateChildRects(dependency, dependentRect.left, dependentRect.top, dependentRect.right, dependentRect.bottom);
			}

		}

		if (params.isToRightOfView()) {
			dependency = getVisibleViewById(params.getToRightOfId());
			if (dependency != null) {
				dependentRect = childRects.get(dependency);
				dependentRect.offsetTo(left - dependentRect.width(), dependentRect.top);
				updateChildRects(dependency, dependentRect.left, dependentRect.top, dependentRect.right, dependentRect.bottom);
			}
		}
	}

	private void updateDependencyOrder() {
		// Re-entry guard: initDependencies may call back into this layout, for example through
		// getOrderedChildren. The finally block resets the flag on every exit of the outer call,
		// including its early returns.
		if (inUpdateDependencyOrder) return;
		try {
			inUpdateDependencyOrder = true;

			int childCount = orderedChildren.size();
			// A non-empty list is treated as current; callers clear it to force a rebuild.
			if (childCount > 0) return;

			List<View> childDependencies = new LinkedList<View>();

			// Every child's dependencies are reset and recomputed before sorting, so changed
			// reference ids take effect.
			for (View child : getChildren()) {
				MagicLayoutParams params = (MagicLayoutParams) child.getLayoutParams();
				params.invalidateDependencies();
				params.initDependencies(this, child);
				childDependencies.add(child);
			}

			// Repeatedly moves one resolved child to the end of orderedChildren. On a cycle it
			// logs and stops, leaving only the children placed so far, and the passes then measure
			// and lay out just those.
			while (!childDependencies.isEmpty()) {
				View child = getChildWithResolvedDependencies(childDependencies);
				if (child == null) {
					Log.e(TAG, "Cyclic references in MagicLayout.");
					return;
				}
				childDependencies.remove(child);
				orderedChildren.add(child);
			}
		} finally {
			inUpdateDependencyOrder = false;
		}
	}

	/**
	 * The job runs once, after every child has been placed by the next onLayout.
	 */
	public void addOnLayoutChangeJob(Runnable runnable) {
		onLayoutChangeJobs.add(runnable);
	}

	@Override public boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof MagicLayoutParams;
	}

	/**
	 * Children added without params fill the parent on both axes.
	 */
	@Override public LayoutParams generateDefaultLayoutParams() {
		return new MagicLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MagicLayoutParams(getContext(), attrs);
	}

	@Override public LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new MagicLayoutParams(p);
	}

	/**
	 * Rebuilds the order when its size differs from the current child count.
	 */
	public List<View> getOrderedChildren() {
		if (orderedChildren.size() != getChildCount()) {
			updateDependencyOrder();
		}
		return orderedChildren;
	}

	@Override public void onFinishInflate() {
		super.onFinishInflate();
	}

	/**
	 * While a dispatcher is set, every event is taken from the children and handled by
	 * onTouchEvent.
	 */
	@Override public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (touchEventDispatcher != null) return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public void onLayout(boolean changed, int withoutPadLeft, int withoutPadTop, int withoutPadRight, int withoutPadBottom) {
		// The arguments are this view's edges in its parent, so only their differences are used,
		// as the content size.
		int width = withoutPadRight - withoutPadLeft;
		int height = withoutPadBottom - withoutPadTop;
		ViewUtils.Size targetSize = getTargetSize(width, height);

		// A changed frame clears the order, so it is rebuilt and every child's dependencies are
		// reinitialized.
		if (changed) orderedChildren.clear();
		updateDependencyOrder();

		int widthPolicy, heightPolicy, maxWidth, maxHeight, measuredWidth, measuredHeight;

		boolean widthPolicyOk, heightPolicyOk;
		boolean matchParentLeft, matchParentRight, matchParentTop, matchParentBottom;
		boolean fixedRatio;
		Anchor hAnchor, vAnchor;
		MagicLayoutParams params;

		boolean alignChildRect = true;
		for (View child : orderedChildren) {
			if (child.getVisibility() == View.GONE) continue;

			// Reset for every child because addPadding and calculateAlignmentBounds change these
			// shared rectangles in place; the constraint step below also reads parentBounds.
			parentBounds.set(0, 0, targetSize.width, targetSize.height);
			addPadding(parentBounds);
			alignmentBounds = calculateAlignmentBounds(child, parentBounds);

			bounds.set(alignmentBounds.width(), alignmentBounds.height());

			getMeasuredSize(child, measuredSizeArray, bounds, true, MagicLayoutParams.layoutResolver);
			measuredWidth  = measuredSizeArray[0];
			measuredHeight = measuredSizeArray[1];

			params = (MagicLayoutParams) child.getLayoutParams();
			MagicLayoutParams.AttributeEvaluator eval = params.getLayoutEvaluator();
			maxWidth  = eval.getLayoutMaxWidth(this, child);
			maxHeight = eval.getLayoutMaxHeight(this, child);

			matchParentLeft   = params.shouldAlignLeft();
			matchParentRight  = params.shouldAlignRight();
			matchParentTop    = params.shouldAlignTop();
			matchParentBottom = params.shouldAlignBottom();
			widthPolicy       = params.getWidthPolicy();
			heightPolicy      = params.getHeightPolicy();
			widthPolicyOk     = params.hasWidthPolicy();
			heightPolicyOk    = params.hasHeightPolicy();
			fixedRatio        = params.hasFixedAspectRatio();

			// Aligning both edges uses CENTER, and the policy defaults to ANY so the child fills
			// the range: range 0..300 with a child of 100 gives 0..300. An explicit FIXED policy
			// instead gives 100..200.
			if (matchParentLeft && matchParentRight) {
				hAnchor = Anchor.CENTER;
				if (!widthPolicyOk) widthPolicy = ANY;
			} else if (params.getAlignParentHorizontalCenter()) {
				hAnchor = Anchor.CENTER;
			} else if (!matchParentLeft && matchParentRight) {
				hAnchor = Anchor.END;
			} else {
				hAnchor = Anchor.START;
			}

			if (matchParentTop && matchParentBottom) {
				vAnchor = Anchor.CENTER;
				if (!heightPolicyOk) heightPolicy = ANY;
			} else if (params.getAlignParentVerticalCenter()) {
				vAnchor = Anchor.CENTER;
			} else if (!matchParentTop && matchParentBottom) {
				vAnchor = Anchor.END;
			} else {
				vAnchor = Anchor.START;
			}

			// The results go into the shared left, right, top and bottom holders, which the
			// following steps adjust in place.
			hAnchor.getStart(left, measuredWidth, widthPolicy, maxWidth, alignmentBounds.left, alignmentBounds.right);
			hAnchor.getEnd(right, measuredWidth, widthPolicy, maxWidth, alignmentBounds.left, alignmentBounds.right);

			vAnchor.getStart(top, measuredHeight, heightPolicy, maxHeight, alignmentBounds.top, alignmentBounds.bottom);
			vAnchor.getEnd(bottom, measuredHeight, heightPolicy, maxHeight, alignmentBounds.top, alignmentBounds.bottom);

			// When the child's ratio is wider than the computed box, the width is kept and the
			// height is recomputed with FIXED, otherwise the reverse. Example: a box of 200 by 200
			// with ratio 2 gives height 100, which START places at the top of the range. A zero
			// box height makes the compared ratio infinite or NaN, so the width branch runs.
			if (fixedRatio) {
				double aspectRatio = getAspectRatioOfChild(child, measuredWidth, measuredHeight);
				int w = right.pos - left.pos;
				int h = bottom.pos - top.pos;
				if (aspectRatio > w / ((double) h)) {
					// Adjust view height.
					w = right.pos - left.pos;
					int minY = alignmentBounds.top, maxY = alignmentBounds.bottom;
					int childHeight = (int) (w / aspectRatio);
					vAnchor.getStart(top, childHeight, FIXED, maxHeight, minY, maxY);
					vAnchor.getEnd(bottom, childHeight, FIXED, maxHeight, minY, maxY);
				} else {
					// Adjust view width.
					h = bottom.pos - top.pos;
					int minX = alignmentBounds.left, maxX = alignmentBounds.right;
					int childWidth = (int) (h * aspectRatio);
					hAnchor.getStart(left, childWidth, FIXED, maxWidth, minX, maxX);
					hAnchor.getEnd(right, childWidth, FIXED, maxWidth, minX, maxX);
				}
			}

			// Overrides all previous edges with fractions of another view's visible rectangle: a
			// rectangle from x 100 to 300 with vec.left 0.25 gives left 150.
			if (params.isRelativeToView()) {
				RectF rect = getVisibleRect(params.getRelativeToView());
				RectF vec = params.getRelativeRect();

				left.set((int) (rect.left + vec.left * rect.width()), AnchorStatus.OK);
				top.set((int) (rect.top + vec.top * rect.height()), AnchorStatus.OK);
				right.set((int) (rect.left + vec.right * rect.width()), AnchorStatus.OK);
				bottom.set((int) (rect.top + vec.bottom * rect.height()), AnchorStatus.OK);

			} else {

				// Keeps the width already computed and moves the start to the point given by the
				// evaluator's RelativeAnchor.
				if (params.shouldAlignX()) {
					measuredWidth = right.pos - left.pos;
					RelativeAnchor rAnchor = eval.getAlignX(this, child, width, measuredWidth);

					left.set((int) rAnchor.getStartX(this), AnchorStatus.OK);
					right.set(left.pos + measuredWidth, AnchorStatus.OK);
				}

				if (params.shouldAlignY()) {
					measuredHeight = bottom.pos - top.pos;
					RelativeAnchor rAnchor = eval.getAlignY(this, child, getHeight(), measuredHeight);

					top.set((int) rAnchor.getStartY(this), AnchorStatus.OK);
					bottom.set(top.pos + measuredHeight, AnchorStatus.OK);
				}

			}

			// If both edges are outside the padded parent, the child is clipped to it. If one edge
			// is outside, that edge is pinned and the size is capped by the parent size, the max
			// size and the current size. Parent 0..300 with left -50 and right 100 gives 0..150.
			if (params.isConstrainedByParent()) {
				int maxChildWidth  = parentBounds.width();
				int maxChildHeight = parentBounds.height();
				int childWidth  = min(maxChildWidth, maxWidth, right.pos - left.pos);
				int childHeight = min(maxChildHeight, maxHeight, bottom.pos - top.pos);

				// Check horizontal.
				if (left.pos < parentBounds.left && right.pos > parentBounds.right) {
					left.setOk(parentBounds.left);
					right.setOk(parentBounds.right);
				} else if (left.pos < parentBounds.left) {
					left.setOk(parentBounds.left);
					right.setOk(Math.min(left.pos + childWidth, parentBounds.right));
				} else if (right.pos > parentBounds.right) {
					right.setOk(parentBounds.right);
					left.setOk(Math.max(right.pos - childWidth, parentBounds.left));
				}
				// Check vertical.
				if (top.pos < parentBounds.top && bottom.pos > parentBounds.bottom) {
					top.setOk(parentBounds.top);
					bottom.setOk(parentBounds.bottom);
				} else if (top.pos < parentBounds.top) {
					top.setOk(parentBounds.top);
					bottom.setOk(Math.min(top.pos + childHeight, parentBounds.bottom));
				} else if (bottom.pos > parentBounds.bottom) {
					bottom.setOk(parentBounds.bottom);
					top.setOk(Math.max(bottom.pos - childHeight, parentBounds.top));
				}
			}

			child.layout(left.pos, top.pos, right.pos, bottom.pos);
		}

		if (gravitySpecified) {
			// Union of all visible children, then shift them all to the gravity anchor.
			for (int i = 0; i < orderedChildren.size(); i++) {
				View child = orderedChildren.get(i);
				// Only VISIBLE children form the union, but the shift below moves INVISIBLE
				// children as well, since it skips only GONE ones.
				if (child.getVisibility() != View.VISIBLE) continue;

				int left   = child.getLeft();
				int top    = child.getTop();
				int right  = child.getRight();
				int bottom = child.getBottom();
				if (alignChildRect) {
					alignmentBounds.set(left, top, right, bottom);
					alignChildRect = false;
				} else {
					alignmentBounds.union(left, top, right, bottom);
				}
			}

			parentBounds.set(0, 0, targetSize.width, targetSize.height);
			addPadding(parentBounds);

			ViewUtils.Point gravityAnchor = gravity.getAnchor(parentBounds);
			ViewUtils.Point alignmentAnchor = gravity.getAnchor(alignmentBounds);
			// Moving every child by the difference between the gravity points of the padded parent
			// and of the union places the group at the gravity position as one block.
			int dx = (int) (gravityAnchor.x - alignmentAnchor.x);
			int dy = (int) (gravityAnchor.y - alignmentAnchor.y);

			for (int i = 0; i < orderedChildren.size(); i++) {
				View child = orderedChildren.get(i);
				if (child.getVisibility() == View.GONE) continue;

				int left   = child.getLeft();
				int top    = child.getTop();
				int right  = child.getRight();
				int bottom = child.getBottom();
				child.layout(left + dx, top + dy, right + dx, bottom + dy);
			}
		}

		// Jobs must not queue new jobs while running, since the list is being iterated; clearing
		// afterwards makes each job run once.
		for (Runnable runnable : onLayoutChangeJobs) {
			runnable.run();
		}
		onLayoutChangeJobs.clear();
	}

	/**
	 * Supplies sizes to measure-time evaluators. A child's stored rectangle is used first. For
	 * this layout itself, the union of the children measured before the current child is used; for
	 * any other view, its measured size.
	 */
	public class MeasureResolver extends MagicLayoutParams.PropertyResolver {

		private View currentChild = null;

		private MeasureResolver() {}

		@Override public double getHeight(View dependency) {
			double h;
			Rect rect = childRects.get(dependency);
			if (rect == null) {
				if (dependency == MagicLayout.this) {
					h = getChildBoundsUpTo(currentChild).height();
				} else {
					h = dependency.getMeasuredHeight();
				}
			} else {
				h = rect.height();
			}
			return h;
		}

		@Override public double getWidth(View dependency) {
			double w;
			Rect rect = childRects.get(dependency);
			if (rect == null) {
				if (dependency == MagicLayout.this) {
					w = getChildBoundsUpTo(currentChild).width();
				} else {
					w = dependency.getMeasuredWidth();
				}
			} else {
				w = rect.width();
			}
			return w;
		}

		/**
		 * Must be set before each child is evaluated, so that a size relative to this layout
		 * covers only children measured earlier.
		 */
		public void setCurrentChild(View currentChild) {
			this.currentChild = currentChild;
		}
	}

	/**
	 * super.onMeasure first sets a default size. Each child is then measured in dependency order,
	 * and its rectangle is stored and its referenced siblings are moved next to it. Finally this
	 * layout takes the size of the children's union plus padding, unless it is MATCH_PARENT under
	 * an EXACTLY spec.
	 */
	@Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		ViewUtils.Size size = getTargetSize(0, 0);
		if (size.width > 0 && size.height > 0) {
			setMeasuredDimension(size.width, size.height);
		}
		ViewUtils.Size available = makeBounds(size);

		updateDependencyOrder();
		for (View child : orderedChildren) {
			if (child.getVisibility() == View.GONE) continue;

			measureResolver.setCurrentChild(child);

			MagicLayoutParams params    = (MagicLayoutParams) child.getLayoutParams();
			MagicLayoutParams.AttributeEvaluator eval = params.getMeasureEvaluator();
			if (child instanceof TextView) {
				final TextView childTextView = (TextView)child;
				// Auto-resizing text views and those without a text size attribute are re-laid out
				// through ViewUtils.enforeReLayout; others get the evaluator's size in pixels.
				if (child instanceof AutoResizeTextView || params.hasTextSize() == false) {
					// Auto size.
					ViewUtils.enforeReLayout(childTextView);
				} else {
					// Fixed size.
					float oldSize = childTextView.getTextSize();
					float newSize = eval.getTextSize(this, child, oldSize);
					childTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
					childTextView.invalidate();
				}
			}

			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			getMeasuredSize(child, measuredSizeArray, available, false, measureResolver);

			// Update child rect used in updateChildRects.
			int childWidth, childHeight;
			// Expanding dimensions lose their margins, others gain them: a measured 200 with
			// margins 10 + 10 becomes 180 or 220.
			if (params.hasExpandingWidth()) {
				childWidth = measuredSizeArray[0] - (params.leftMargin + params.rightMargin);
			} else {
				childWidth = measuredSizeArray[0] + (params.leftMargin + params.rightMargin);
			}
			if (params.hasExpandingHeight()) {
				childHeight = measuredSizeArray[1] - (params.topMargin + params.bottomMargin);
			} else {
				childHeight = measuredSizeArray[1] + (params.topMargin + params.bottomMargin);
			}

			// The rectangle is reset to the origin before updateChildRects moves the siblings this
			// child references.
			Rect childRect = childRects.get(child);
			childRect.set(0, 0, childWidth, childHeight);
			updateChildRects(child, 0, 0, childWidth, childHeight);
		}

		Rect rect = getChildBoundsUpTo(null);
		int width = rect.width();
		int height = rect.height();
		int w = size.width;
		int h = size.height;
		ViewGroup.LayoutParams params = getLayoutParams();
		// Only MATCH_PARENT with an EXACTLY spec takes the spec size. WRAP_CONTENT or a zero size
		// uses the union plus padding, so a union 250 wide with padding 8 + 8 gives 266.
		if (params.width == ViewGroup.LayoutParams.MATCH_PARENT && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
			w = MeasureSpec.getSize(widthMeasureSpec);
		} else if (width != 0 && (params.width == ViewGroup.LayoutParams.WRAP_CONTENT || w == 0)) {
			w = width + getPaddingLeft();
			w += getPaddingRight();
		}
		if (params.height == ViewGroup.LayoutParams.MATCH_PARENT && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			h = MeasureSpec.getSize(heightMeasureSpec);
		} else if (height != 0 && (params.height == ViewGroup.LayoutParams.WRAP_CONTENT || h == 0)) {
			h = height + getPaddingTop();
			h += getPaddingBottom();
		}

		// Non-positive results fall back to the size super.onMeasure set.
		if (w <= 0) w = getMeasuredWidth();
		if (h <= 0) h = getMeasuredHeight();
		if (w != getMeasuredWidth() || h != getMeasuredHeight()) {
			setMeasuredDimension(w, h);
		}

		// With a zero size the order is dropped and a new layout request is posted, so measuring
		// is retried after this pass.
		boolean readyForLayout = getMeasuredWidth() > 0 && getMeasuredHeight() > 0;
		if (!readyForLayout) {
			orderedChildren.clear();
			post(requestLayout);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override public boolean onTouchEvent(MotionEvent ev) {
		// With a dispatcher set, every event goes to it and is reported as consumed.
		if (touchEventDispatcher != null) {
			touchEventDispatcher.onTouchEvent(this, ev);
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Public access to setMeasuredDimension, so other code can set this view's measured size.
	 */
	public void setMeasuredSize(int newWidth, int newHeight) {
		super.setMeasuredDimension(newWidth, newHeight);
	}

	public void setTouchEventDispatcher(TouchEventDispatcher touchEventDispatcher) {
		this.touchEventDispatcher = touchEventDispatcher;
	}

	/**
	 * Uses the resource name of the view's id, and the default description when that lookup
	 * throws.
	 */
	@Override public String toString() {
		String name;
		try {
			name = getResources().getResourceName(getId());
		} catch (Resources.NotFoundException e) {
			name = super.toString();
		}
		return name;
	}

}
