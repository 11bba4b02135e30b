/*
 * Holds a child view's layout parameters for MagicLayout and turns the string expressions read
 * from its XML attributes into pixel sizes, margins, text sizes and alignment anchors. Sizes go
 * through evalSize. It first tries a numeric form in evalFrac; otherwise it resolves a view
 * property such as header.bottom through evalRef and a PropertyResolver. Alignment expressions are
 * split into self, target and offset parts, and the results are written into RelativeAnchor
 * objects. Each AttributeEvaluator binds one resolver, either laid-out geometry or measured sizes,
 * and writes into anchor and size objects owned by these params, so each call overwrites the
 * previous result. A dependency pass reruns the same parsers with no result object to collect the
 * sibling views a child references, and caches them until invalidateDependencies is called.
 */
package se.synenia.media.reader.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.synenia.media.reader.R;
import se.synenia.media.reader.utils.ViewUtils;

/**
 * Extends the standard margin params, so plain XML margins stay in topMargin, leftMargin and the
 * rest, and AttributeEvaluator adds the expression margins on top of them.
 */
public class MagicLayoutParams extends ViewGroup.MarginLayoutParams {
    public static final String TAG = MagicLayoutParams.class.getSimpleName();

    /**
     * Reads view geometry as doubles for expression evaluation. The base class returns laid-out
     * edges and sizes, and subclasses can swap in other sources per property.
     */
    public static class PropertyResolver {
        public double getTop(View v) {
            return v.getTop();
        }

        public double getLeft(View v) {
            return v.getLeft();
        }

        public double getRight(View v) {
            return v.getRight();
        }

        public double getBottom(View v) {
            return v.getBottom();
        }

        public double getWidth(View v) {
            return v.getWidth();
        }

        public double getHeight(View v) {
            return v.getHeight();
        }

        /**
         * Casts to TextView, so a textSize reference to any other kind of view throws
         * ClassCastException.
         */
        public double getTextSize(View v) {
            return ((TextView) v).getTextSize();
        }
    }
    /**
     * Shared instance that reads laid-out geometry; it holds no state.
     */
    public static final PropertyResolver layoutResolver = new PropertyResolver();
    /**
     * Overrides only width and height with measured values, so top, left, right and bottom still
     * come from the view's last layout.
     */
    public static final PropertyResolver measureResolver = new PropertyResolver() {
        public double getWidth(View v) {
            return v.getMeasuredWidth();
        }

        public double getHeight(View v) {
            return v.getMeasuredHeight();
        }
    };

    /**
     * Used for resource id lookups by name; only the attribute constructor sets it.
     */
    private Context mContext;

    /**
     * Non-static, so it reads the expression fields of the enclosing params. It writes into that
     * object's relativeXAnchor, relativeYAnchor and layoutSize, which the layout and measure
     * evaluators share, so a result must be read before the next call of the same kind on either
     * evaluator.
     */
    public class AttributeEvaluator {
        private PropertyResolver resolver;

        public AttributeEvaluator(PropertyResolver resolver) {
            this.resolver = resolver;
        }

        /**
         * Passes the given MagicLayout as both the local and the global parent, reads horizontal
         * ranges from left and right edges, and collects no dependencies. Returns the shared
         * relativeXAnchor.
         */
        public MagicLayout.RelativeAnchor getAlignX(MagicLayout parent, View child, int parentWidth, int childWidth) {
            evalAlignXYExpression(relativeXAnchor, parent, parent, child, parentWidth, childWidth,
                    new RangeReader<View>() {
                        public int getMin(View v) {
                            return v.getLeft();
                        }

                        public int getMax(View v) {
                            return v.getRight();
                        }
                    },
                    new RangeReader<Rect>() {
                        public int getMin(Rect r) {
                            return r.left;
                        }

                        public int getMax(Rect r) {
                            return r.right;
                        }
                    },
                    mAlignX, null,
                    resolver);
            return relativeXAnchor;
        }

        /**
         * Vertical counterpart of getAlignX; it reads top and bottom edges and mAlignY into the
         * shared relativeYAnchor.
         */
        public MagicLayout.RelativeAnchor getAlignY(MagicLayout parent, View child, int parentHeight, int childHeight) {
            evalAlignXYExpression(relativeYAnchor, parent, parent, child, parentHeight, childHeight,
                    new RangeReader<View>() {
                        public int getMin(View v) {
                            return v.getTop();
                        }

                        public int getMax(View v) {
                            return v.getBottom();
                        }
                    },
                    new RangeReader<Rect>() {
                        public int getMin(Rect r) {
                            return r.top;
                        }

                        public int getMax(Rect r) {
                            return r.bottom;
                        }
                    },
                    mAlignY, null,
                    resolver);
            return relativeYAnchor;
        }

        /**
         * Adds the XML margin to the expression result, with value as the reference for relative
         * forms. For example, topMargin 8 with "10%" and value 1000 gives 108. An empty expression
         * adds 0, and the cast truncates toward zero.
         */
        public int getTopMargin(MagicLayout parent, View child, int value) {
            return topMargin + (int)evalSize(parent, child, mMarginTop, value, null, resolver);
        }

        public int getLeftMargin(MagicLayout parent, View child, int value) {
            return leftMargin + (int)evalSize(parent, child, mMarginLeft, value, null, resolver);
        }

        public int getRightMargin(MagicLayout parent, View child, int value) {
            return rightMargin + (int)evalSize(parent, child, mMarginRight, value, null, resolver);
        }

        public int getBottomMargin(MagicLayout parent, View child, int value) {
            return bottomMargin + (int)evalSize(parent, child, mMarginBottom, value, null, resolver);
        }

        /**
         * Without a width expression the caller's whenEmpty comes back unchanged; otherwise
         * relative forms such as "50%" are taken of parentWidth.
         */
        public int getLayoutWidth(MagicLayout parent, View child, int parentWidth, int whenEmpty) {
            return hasAppLayoutWidth() ? (int)evalSize(parent, child, mLayoutWidth, parentWidth, null, resolver) : whenEmpty;
        }

        /**
         * The referenceEvaluator decides what the reference in an "X of ref" expression measures,
         * in place of the default evalRef lookup. Without an expression the parent width is
         * returned.
         */
        public int getLayoutWidth(MagicLayout parent, View child, int parentWidth, MagicLayoutParams.ReferenceEvaluator referenceEvaluator) {
            return hasAppLayoutWidth() ? (int)evalSize(parent, child, mLayoutWidth, parentWidth, null, referenceEvaluator, resolver) : parentWidth;
        }

        public int getLayoutHeight(MagicLayout parent, View child, int parentHeight, int whenEmpty) {
            return hasAppLayoutHeight() ? (int)evalSize(parent, child, mLayoutHeight, parentHeight, null, resolver) : whenEmpty;
        }

        public int getLayoutHeight(MagicLayout parent, View child, int parentHeight, MagicLayoutParams.ReferenceEvaluator referenceEvaluator) {
            return hasAppLayoutHeight() ? (int)evalSize(parent, child, mLayoutHeight, parentHeight, null, referenceEvaluator, resolver) : parentHeight;
       }

        /**
         * Relative forms scale referenceSize, so "1.5" with a reference of 20 gives 30. An empty
         * or null mTextSize gives 0, so callers check hasTextSize first.
         */
        public float getTextSize(MagicLayout parent, View child, float referenceSize) {
            return (float)evalSize(parent, child, mTextSize, referenceSize, null, resolver);
        }

        /**
         * A missing cap returns Integer.MAX_VALUE, meaning no limit. Relative forms are taken of
         * Integer.MAX_VALUE, so only absolute units such as "200dp" give a usable cap.
         */
        public int getLayoutMaxWidth(MagicLayout parent, View child) {
            return (mLayoutMaxWidth != null && !mLayoutMaxWidth.isEmpty()) ? (int)evalSize(parent, child, mLayoutMaxWidth, Integer.MAX_VALUE, null, resolver) : Integer.MAX_VALUE;
        }

        public int getLayoutMaxHeight(MagicLayout parent, View child) {
            return (mLayoutMaxHeight != null && !mLayoutMaxHeight.isEmpty()) ? (int)evalSize(parent, child, mLayoutMaxHeight, Integer.MAX_VALUE, null, resolver) : Integer.MAX_VALUE;
        }

        /**
         * Orders the two evaluations so that a dimension defined from the other one of the same
         * view sees the computed value instead of the parent's. For width "1/2 of height" and
         * height "300px" in a parent 600 high, height becomes 300 and the lambda makes the width
         * 150. The lambda ignores the reference text and returns the dimension already computed.
         * The returned Size is the shared layoutSize field.
         */
        public ViewUtils.Size getLayoutSize(MagicLayout parent, View child, int parentWidth, int parentHeight) {
            if (hasSelfReferenceOnProperty(child, mLayoutWidth, "height")) {
                // Calculate height first, using parent height as reference to anykind of dimensions
                layoutSize.height = getLayoutHeight(parent, child, parentHeight, parentHeight);
                // Calculate width, finding dimension context by calculating .height
                layoutSize.width = getLayoutWidth(parent, child, parentWidth, (c) -> layoutSize.height);
            } else {
                // Special care if height is derived from width and width is specified ...
                if (hasSelfReferenceOnProperty(child, mLayoutHeight, "width")) {
                    // Calculate width first, using parent width as reference to any kind of
                    // dimensions.
                    layoutSize.width = getLayoutWidth(parent, child, parentWidth, parentWidth);
                    // Calculate height, finding this .width from above.
                    layoutSize.height = getLayoutHeight(parent, child, parentHeight, (c) -> layoutSize.width);
                } else {
                    // With no cross reference, each dimension is relative to the parent, and the
                    // parent size is also the result when no expression is set.
                    layoutSize.width = getLayoutWidth(parent, child, parentWidth, parentWidth);
                    layoutSize.height = getLayoutHeight(parent, child, parentHeight, parentHeight);
                }
            }
            return layoutSize;
        }
    }
    /**
     * Two evaluators per params object, one per resolver; both share the same result fields.
     */
    private AttributeEvaluator layoutEvaluator = new AttributeEvaluator(layoutResolver);
    private AttributeEvaluator measureEvaluator = new AttributeEvaluator(measureResolver);

    /**
     * Each call creates a new evaluator, but it still writes into this object's shared anchors and
     * size.
     */
    public AttributeEvaluator getCustomEvaluator(PropertyResolver resolver) {
        return new AttributeEvaluator(resolver);
    }

    /**
     * Margins
     */
    private String mMarginLeft = "";
    /**
     * The attribute constructor sets these margin expressions to null when the attribute is
     * absent, so readers test for null as well as empty.
     */
    private String mMarginTop = "";
    private String mMarginRight = "";
    private String mMarginBottom = "";

    /**
     * Layout
     */
    private String mLayoutWidth = "";
    /**
     * Like the margins, these size expressions may be null after construction.
     */
    private String mLayoutHeight = "";
    private String mLayoutMaxWidth = "";
    private String mLayoutMaxHeight = "";

    // Derived from styleable
    private boolean mAlignParentLeft = false;
    private boolean mAlignParentTop = false;
    private boolean mAlignParentRight = false;
    private boolean mAlignParentBottom = false;
    private boolean mAlignParentVerticalCenter = false;
    private boolean mAlignParentHorizontalCenter = false;
    private boolean mConstrainedByParent = false;
    /**
     * Policy values are kept as read, and only their lowest bit is tested, in hasExpandingWidth
     * and hasExpandingHeight. The Specified flags record whether the attribute was present, since
     * 0 is also the default.
     */
    private int mWidthPolicy = 0;
    private int mHeightPolicy = 0;
    private boolean mWidthPolicySpecified = false;
    private boolean mHeightPolicySpecified = false;
    private boolean mFixedAspectRatio = false;

    /**
     * Anchors
     */
    private int mAbove = 0;
    /**
     * Resource ids of the views this one is placed against. 0 means none, which is the default
     * getResourceId returns for an absent attribute.
     */
    private int mBelow = 0;

    private int mToLeftOf = 0;
    private int mToRightOf = 0;

    /**
     * Alignment expressions such as "self.center with parent.center + 10dp". They are never null
     * after construction, because shouldAlignX and shouldAlignY call isEmpty without a null check.
     */
    private String mAlignX = "";
    private String mAlignY = "";

    /**
     * Set by setRelativeTo. The RectF is owned here and overwritten in place, never replaced.
     */
    private View mRelativeToView = null;
    private final RectF mRelativeRect = new RectF();

    /**
     * Text
     */
    private String mTextSize = "";

    /**
     * Dependencies
     */
    private SparseArray<List<View>> mDependencies = new SparseArray<>();
    /**
     * mDependencies maps an attribute index to the views its expression references. mDependencySet
     * keeps only those that are siblings of the referrer, for quick membership tests.
     */
    private Set<View> mDependencySet = new HashSet<>();
    private boolean mDependenciesInitialized = false;

    /**
     * Result objects reused by every AttributeEvaluator call on these params.
     */
    private MagicLayout.RelativeAnchor relativeXAnchor = new MagicLayout.RelativeAnchor();
    private MagicLayout.RelativeAnchor relativeYAnchor = new MagicLayout.RelativeAnchor();

    private ViewUtils.Size layoutSize = new ViewUtils.Size();

    /**
     * Stores every expression as a raw string. Parsing happens on each evaluation, where
     * expressions can read the current geometry of the views they reference.
     */
    public MagicLayoutParams(Context c, AttributeSet attributeSet) {
        super(c, attributeSet);
        mContext = c;

        // Indices below refer to R.styleable.MagicLayout_Layout
        TypedArray attrArray = mContext.obtainStyledAttributes(attributeSet, R.styleable.MagicLayout_Layout);

        mMarginLeft = attrArray.getString(18);
        mMarginTop = attrArray.getString(20);
        mMarginRight = attrArray.getString(19);
        mMarginBottom = attrArray.getString(17);

        mLayoutWidth = attrArray.getString(16);
        mLayoutHeight = attrArray.getString(13);
        mLayoutMaxWidth = attrArray.getString(15);
        mLayoutMaxHeight = attrArray.getString(14);

        mAlignParentLeft = attrArray.getBoolean(3, mAlignParentLeft);
        mAlignParentTop = attrArray.getBoolean(5, mAlignParentTop);
        mAlignParentRight = attrArray.getBoolean(4, mAlignParentRight);
        mAlignParentBottom = attrArray.getBoolean(1, mAlignParentBottom);

        mAlignParentVerticalCenter = attrArray.getBoolean(6, mAlignParentVerticalCenter);
        mAlignParentHorizontalCenter = attrArray.getBoolean(2, mAlignParentHorizontalCenter);

        mConstrainedByParent = attrArray.getBoolean(10, mConstrainedByParent);

        // hasValue is checked so that an explicit policy of 0 is still recorded as specified.
        if (attrArray.hasValue(24)) {
            mWidthPolicy = attrArray.getInt(24, mWidthPolicy);
            mWidthPolicySpecified = true;
        }
        if (attrArray.hasValue(12)) {
            mHeightPolicy = attrArray.getInt(12, mHeightPolicy);
            mHeightPolicySpecified = true;
        }
        mFixedAspectRatio = attrArray.getBoolean(11, mFixedAspectRatio);

        // Anchor attributes are resource references, so the ids of the named views are stored, not
        // their names.
        mAbove = attrArray.getResourceId(0, mAbove);
        mBelow = attrArray.getResourceId(9, mBelow);

        mToLeftOf = attrArray.getResourceId(22, mToLeftOf);
        mToRightOf = attrArray.getResourceId(23, mToRightOf);

        mAlignX = attrArray.getString(7);
        mAlignY = attrArray.getString(8);

        // Only the alignment strings are normalised from null to empty, which their use without
        // null checks depends on.
        if (mAlignX == null) {
            mAlignX = "";
        }

        if (mAlignY == null) {
            mAlignY = "";
        }

        mTextSize = attrArray.getString(21);

        // Returns the TypedArray to the system pool; no attribute may be read after this.
        attrArray.recycle();
    }

    /**
     * This constructor and the next leave mContext null and every expression field at its empty
     * default, so no expression reaches the id lookups by name. No expression attributes are
     * carried over from the source params.
     */
    public MagicLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super(layoutParams);
    }

    public MagicLayoutParams(int width, int height) {
        super(width, height);
    }

    public boolean hasAppLayoutWidth() {
        return mLayoutWidth != null && !mLayoutWidth.isEmpty();
    }

    public boolean hasAppLayoutHeight() {
        return mLayoutHeight != null && !mLayoutHeight.isEmpty();
    }

    /**
     * A toRightOf anchor implies aligning this view's left edge; likewise below implies top, above
     * implies bottom and toLeftOf implies right.
     */
    public boolean shouldAlignLeft() {
        return mAlignParentLeft || (mToRightOf != 0);
    }

    public boolean shouldAlignBottom() {
        return mAlignParentBottom || (mAbove != 0);
    }

    public boolean shouldAlignRight() {
        return mAlignParentRight || (mToLeftOf != 0);
    }

    public boolean shouldAlignTop() {
        return mAlignParentTop ||  (mBelow != 0);
    }

    public boolean shouldAlignX() {
        return !mAlignX.isEmpty();
    }

    public boolean shouldAlignY() {
        return !mAlignY.isEmpty();
    }

    public boolean isConstrainedByParent() {
        return mConstrainedByParent;
    }

    public boolean getAlignParentHorizontalCenter() {
        return mAlignParentHorizontalCenter;
    }

    public boolean getAlignParentVerticalCenter() {
        return mAlignParentVerticalCenter;
    }

    public int getWidthPolicy() {
        return mWidthPolicy;
    }

    public int getHeightPolicy() {
        return mHeightPolicy;
    }

    /**
     * True only if the attribute was present in XML, even when its value equals the default 0.
     */
    public boolean hasWidthPolicy() {
        return mWidthPolicySpecified;
    }

    public boolean hasHeightPolicy() {
        return mHeightPolicySpecified;
    }

    public boolean hasFixedAspectRatio() { return mFixedAspectRatio; }

    public boolean isAboveView() { return mAbove != 0; }

    public boolean isBelowView() {
        return mBelow != 0;
    }

    public boolean isToLeftOfView() {
        return mToLeftOf != 0;
    }

    public boolean isToRightOfView() {
        return mToRightOf != 0;
    }

    public int getAboveId() {
        return mAbove;
    }

    public int getBelowId() {
        return mBelow;
    }

    public int getToLeftOfId() {
        return mToLeftOf;
    }

    public int getToRightOfId() {
        return mToRightOf;
    }

    /**
     * Copies the rect's values into the owned mRelativeRect, so later changes to the caller's rect
     * do not affect it.
     */
    public void setRelativeTo(View toView, RectF rect) {
        mRelativeToView = toView;
        mRelativeRect.set(rect);
    }

    public boolean isRelativeToView() { return mRelativeToView != null; }

    public View getRelativeToView() {
        return mRelativeToView;
    }

    /**
     * Returns the internal instance, so changes made through it alter these params.
     */
    public RectF getRelativeRect() {
        return mRelativeRect;
    }

    public boolean hasTextSize() { return mTextSize != null && !mTextSize.isEmpty(); }

    public AttributeEvaluator getLayoutEvaluator() {
        return layoutEvaluator;
    }

    public AttributeEvaluator getMeasureEvaluator() {
        return measureEvaluator;
    }

    /**
     * Expanding means the lowest bit is set on a policy given in XML: a policy of 3 counts, a
     * policy of 2 does not.
     */
    public boolean hasExpandingWidth() {
        boolean widthExpanding =
                (mWidthPolicySpecified && (mWidthPolicy & 1) != 0);
        // With a width expression only the policy decides; otherwise MATCH_PARENT expands too.
        return ((mLayoutWidth != null && !mLayoutWidth.isEmpty()) ?
                widthExpanding : width == ViewGroup.LayoutParams.MATCH_PARENT || widthExpanding);
    }

    /**
     * Same rule for height: a specified height policy of 1 expands even when a height expression
     * is present.
     */
    public boolean hasExpandingHeight() {
        boolean heightExpanding =
                (mHeightPolicySpecified && (mHeightPolicy & 1) != 0);
        // See hasExpandingWidth()
        return ((mLayoutHeight != null && !mLayoutHeight.isEmpty()) ?
                heightExpanding : height == ViewGroup.LayoutParams.MATCH_PARENT || heightExpanding);
    }

    /**
     * Maps a property name to a resolver value. Names are case sensitive, and an unknown name
     * yields 0.0 rather than an error. For a view with left 100 and right 300, center_x is 200.
     */
    private double getProperty(String property, View evalView,
                               PropertyResolver resolver) {
        switch (property) {
            case "top":
                return resolver.getTop(evalView);
            case "left":
                return resolver.getLeft(evalView);
            case "right":
                return resolver.getRight(evalView);
            case "bottom":
                return resolver.getBottom(evalView);
            case "width":
                return resolver.getWidth(evalView);
            case "height":
                return resolver.getHeight(evalView);
            case "center_x":
                return 0.5 * (resolver.getLeft(evalView) + resolver.getRight(evalView));
            case "center_y":
                return 0.5 * (resolver.getTop(evalView) + resolver.getBottom(evalView));

            case "textSize":
                return resolver.getTextSize(evalView);
        }
        return 0.0;
    }


    /*
     * Evaluate single referenced expressions such as:
     *   50%
     *   2dp
     *   3/4
     */
    private double evalFrac(String expression, double wrtVal) throws InvalidParameterException {
        // The patterns accept only unsigned decimals, so "-5dp" or "1e3" fall through to the
        // exception. A plain number is a multiplier: "2" with wrtVal 150 gives 300.
        if (expression.matches("([0-9]*\\.[0-9]+)|([0-9]+)")) {    // a constant
            return Double.valueOf(expression) * wrtVal;
        } if (expression.matches("([0-9]*\\.[0-9]+%)|([0-9]+%)")) { // a percent value
            // "50%" with wrtVal 300 gives 150.
            return Double.valueOf(expression.substring(0, expression.length() - 1)) * wrtVal / 100.0;
        } if (expression.matches("([0-9]*\\.[0-9]+px)|([0-9]+px)")) { // a pixel value
            // px, dp, dip and sp values are absolute and ignore wrtVal; "12px" is 12 whatever the
            // reference.
            return Double.valueOf(expression.substring(0, expression.length() - 2));
        } if (expression.matches("([0-9]*\\.[0-9]+dp)|([0-9]+dp)")) { // a dp value
            return ViewUtils.dpToPx(Double.valueOf(expression.substring(0, expression.length() - 2)));
        } if (expression.matches("([0-9]*\\.[0-9]+dip)|([0-9]+dip)")) { // a dp value
            return ViewUtils.dpToPx(Double.valueOf(expression.substring(0, expression.length() - 3)));
        } if (expression.matches("([0-9]*\\.[0-9]+sp)|([0-9]+sp)")) { // a sp value
            return ViewUtils.spToPx(Double.valueOf(expression.substring(0, expression.length() - 2)));
        } if (expression.matches("(([0-9]*\\.[0-9]+)|([0-9]+))/(([0-9]*\\.[0-9]+)|([0-9]+))")) { // a numeric fraction
            String[] fractionExpr = expression.split("/");
            double value = Double.valueOf(fractionExpr[0]);
            for (int i = 1; i < fractionExpr.length; i++) {
                value/= Double.valueOf(fractionExpr[i]);
            }
            return value * wrtVal;
        } else {
            // Callers catch this exception to fall back to a property reference, so any text that
            // is not a number form must reach here.
            throw(new InvalidParameterException());
        }
    }

    /**
     * Resolves the part after "of" in a size expression to the number the fraction multiplies.
     */
    public interface ReferenceEvaluator {
        public double evaluate(String reference);
    }

    /**
     * Resolves "prop" against the parent, or "viewName.prop" against the view found by that id
     * name. If no view is found, the property is read from the parent instead. Each view found is
     * appended to listOfDeps when a list is given. For "header.bottom" with header's bottom edge
     * at 120, the result is 120.
     */
    private double evalRef(ViewGroup parent, View child, String expression,
                           List<View> listOfDeps, PropertyResolver resolver) {
        View evalView = parent;
        int delim = expression.indexOf('.');
        String property;
        if (delim < 0) {
            property = expression.trim();
        } else {
            String refViewStr = expression.substring(0, delim).trim();
            // getIdentifier returns 0 when no id of that name exists in the app package.
            int refViewId = mContext.getResources().getIdentifier(refViewStr, "id", mContext.getPackageName());
            View refView = ViewUtils.findViewById(refViewId, child);
            if (refView != null) {
                if (listOfDeps != null)
                    listOfDeps.add(refView);
                evalView = refView;
            }
            property = expression.substring(delim + 1).trim().trim();
        }
        return getProperty(property, evalView, resolver);
    }

    /**
     * An expression containing "of" is split at its first occurrence, so "50% of height"
     * multiplies 0.5 by referenceEvaluator.evaluate("height"). Otherwise a number form is tried
     * against wrtVal and, if that fails, the whole text is read as a property reference. An empty
     * or null expression gives 0.0.
     */
    private double evalSize(ViewGroup parent, View child, String expression, double wrtVal,
                            List<View> listOfDeps, ReferenceEvaluator referenceEvaluator, PropertyResolver resolver) {
        if (expression == null || expression.isEmpty()) {
            return 0.0;
        }

        int ofIndex = expression.indexOf("of");
        if (ofIndex >= 0) {
            String fraction = expression.substring(0, ofIndex).trim();
            String reference = expression.substring(ofIndex + 2).trim();
            try {
                // The reference is evaluated before evalFrac runs, so dependencies it records are
                // kept even when the fraction is malformed. Any exception makes the whole value
                // 0.0.
                return evalFrac(fraction, referenceEvaluator.evaluate(reference));
            } catch (Exception e) {
                return 0.0;
            }
        } else {
            String valueStr = expression.trim();
            try {
                return evalFrac(valueStr, wrtVal);
            } catch (Exception e) {
                // Text such as "title.height" ends up here; an unknown property name still yields
                // 0.0 from getProperty.
                return evalRef(parent, child, valueStr, listOfDeps, resolver);
            }
        }
    }

    /**
     * Default reference resolution: the part after "of" goes through evalRef with the same
     * dependency list and resolver.
     */
    private double evalSize(ViewGroup parent, View child, String expression, double wrtVal,
                            List<View> listOfDeps,
                            PropertyResolver resolver) {
        return evalSize(parent, child, expression, wrtVal, listOfDeps, (String reference) -> {
            return evalRef(parent, child, reference, listOfDeps, resolver);
        }, resolver);
    }

    /*
     * Split anchor expressions of the form: self-expr with target-expr +/- offset-expr.
     */
    private String[] splitAlignXYExpression(String anchorExpression) {
        // For "self.center with parent.center + 10dp" the result is ["self.center",
        // "parent.center", "+ 10dp"]. Without "with", the first slot is empty and the whole text
        // is read as target plus offset. No slot is ever null.
        String[] expressions = new String[3];
        String trimmedExpression = anchorExpression;
        int delim = anchorExpression.indexOf("with");
        if (delim < 0) {
            expressions[0] = "";
        } else {
            expressions[0] = anchorExpression.substring(0, delim).trim();
            trimmedExpression = anchorExpression.substring(delim + 4);
        }
        trimmedExpression = trimmedExpression.trim();
        // The earliest '+' or '-' in the remaining text starts the offset, so the offset slot
        // keeps its sign character.
        int plusMinusIndex1 = trimmedExpression.indexOf("+");
        if (plusMinusIndex1 < 0) {
            plusMinusIndex1 = trimmedExpression.length();
        }
        int plusMinusIndex2 = trimmedExpression.indexOf("-");
        if (plusMinusIndex2 < 0) {
            plusMinusIndex2 = trimmedExpression.length();
        }
        int plusMinusIndex = Math.min(plusMinusIndex1, plusMinusIndex2);
        if (plusMinusIndex < trimmedExpression.length()) {
            expressions[1] = trimmedExpression.substring(0, plusMinusIndex).trim();
            expressions[2] = trimmedExpression.substring(plusMinusIndex).trim();
        } else {
            expressions[1] = trimmedExpression;
            expressions[2] = "";
        }
        return expressions;
    }

    public interface RangeReader<T> {
        int getMax(T r);

        int getMin(T r);
    }

    /*
     * Evaluate self `propId' expression
     */
    private boolean evalSelfPos(MagicLayout.RelativeAnchor anchorQuery, View child, int length, String expression) {
        // Returns false when there is no query or no '.', leaving the anchor untouched so the
        // caller applies its START default. The subject before the dot only triggers a warning if
        // it is not "self"; any subject is treated as the child itself.
        if (anchorQuery == null)
            return false;

        int delim = expression.indexOf(".");
        if (delim < 0) {
            return false;
        }
        String subject = expression.substring(0, delim).trim().toLowerCase();
        if (!subject.equals("self")) {
            Log.w(TAG, "Expected keyword 'self' in self expression.", new Exception());
        }

        String property = expression.substring(delim+1).trim();

        // Property names match case-insensitively, and horizontal and vertical edge names share
        // cases, so "top" in an x expression also means START.
        switch (property.toLowerCase()) {
            case "start":
            case "left":
            case "top":
                anchorQuery.self.set(MagicLayout.Anchor.START, child, 0, length);
                break;
            case "end":
            case "right":
            case "bottom":
                anchorQuery.self.set(MagicLayout.Anchor.END, child, 0, length);;
                break;
            case "center":
                anchorQuery.self.set(MagicLayout.Anchor.CENTER, child, 0, length);
                break;
            // An unknown property is logged and treated as START, so the method still returns
            // true.
            default:
                Log.w(TAG, "Invalid property \'" + property + "\' in self expression.", new Exception());
                anchorQuery.self.set(MagicLayout.Anchor.START, child, 0, length);
                break;
        }
        return true;
    }

    /*
     * Evaluate target positional expressions (parent, visible or a view id)
     */
    private boolean evalTargetPos(MagicLayout.RelativeAnchor anchorQuery, MagicLayout parent, ViewGroup globalParent, int length, View child,
                                  RangeReader<View> rangeReader,
                                  RangeReader<Rect> boundsRangeReader,
                                  String expression,
                                  List<View> listOfDeps) {
        // Sets the target anchor from "subject.property". "parent" uses the child's direct parent
        // at position 0 with the caller's length. "visible" uses the union rectangle of visible
        // siblings with no view, taking position and length from its min and max edges. Any other
        // subject is looked up as an id name. Returns false when there is no dot or when the
        // lookup throws NullPointerException, so the caller falls back.
        View evalView = globalParent;
        int position = 0;
        int delim = expression.indexOf(".");

        if (delim < 0) {
            return false;
        }
        String subject = expression.substring(0, delim).trim();
        String subjectId = subject.toLowerCase();

        if (subjectId.equals("parent")) {
            evalView = (View)child.getParent();
            position = 0;
        } else if (subjectId.equals("visible")) {
            Rect rect = getBoundsOfVisible(parent, child, listOfDeps);
            evalView = null;
            position = boundsRangeReader.getMin(rect);
            length = boundsRangeReader.getMax(rect);
        } else {
            try {
                int refViewId = mContext.getResources().getIdentifier(subject, "id", mContext.getPackageName());
                View refView = ViewUtils.findViewById(refViewId, child);
                if (refView != null) {
                    // For a referenced view other than the global parent, the length becomes its
                    // extent; left 40 and right 140 give 100. If no view is found, evalView stays
                    // the global parent with the caller's length.
                    if (refView != globalParent) {
                        length = rangeReader.getMax(refView) - rangeReader.getMin(refView);
                    }
                    evalView = refView;
                }
            } catch (NullPointerException e) {
                return false;
            }
        }

        // Recorded before the query check, so the dependency pass, which passes a null query,
        // still collects the target.
        if (listOfDeps != null && evalView != null)
            listOfDeps.add(evalView);

        if (anchorQuery == null)
            return true;

        String property = expression.substring(delim+1).trim();

        // Same property names and default as evalSelfPos, applied to the target.
        switch (property.toLowerCase()) {
            case "start":
            case "left":
            case "top":
                anchorQuery.target.set(MagicLayout.Anchor.START, evalView, position, length);
                break;
            case "end":
            case "right":
            case "bottom":
                anchorQuery.target.set(MagicLayout.Anchor.END, evalView, position, length);
                break;
            case "center":
                anchorQuery.target.set(MagicLayout.Anchor.CENTER, evalView, position, length);
                break;
            default:
                Log.w(TAG, "Invalid property \'" + property + "\' in self expression.", new Exception());
                anchorQuery.target.set(MagicLayout.Anchor.START, evalView, position, length);
                break;
        }
        return true;
    }

    /**
     * Fills anchorQuery from an alignment expression, or, when the query is null, only records
     * into listOfDeps. An empty expression uses the anchor's fallback. A missing or unreadable
     * self or target part defaults to START of the child or of globalParent. A trailing offset is
     * parsed last.
     */
    private void evalAlignXYExpression(MagicLayout.RelativeAnchor anchorQuery, MagicLayout parent, ViewGroup globalParent, View child, int length, int childLength,
                                   RangeReader<View> rangeReader,
                                   RangeReader<Rect> boundsRangeReader,
                                   String alignExpression,
                                   List<View> listOfDeps,
                                   PropertyResolver resolver) {
        int sign = 1;
        if (alignExpression == null || alignExpression.isEmpty()) {
            if (anchorQuery != null) {
                anchorQuery.setFallback(globalParent, child, length, childLength);
            }
            return;
        }
        String[] expressions = splitAlignXYExpression(alignExpression);
        // The isEmpty test runs first, so evalSelfPos is never called with an empty part.
        if (expressions[0].isEmpty() || !evalSelfPos(anchorQuery, child, childLength, expressions[0])) {
            if (anchorQuery != null)
                anchorQuery.self.set(MagicLayout.Anchor.START, child, 0, childLength);
        }
        if (expressions[1].isEmpty() || !evalTargetPos(anchorQuery, parent, globalParent, length, child, rangeReader, boundsRangeReader, expressions[1], listOfDeps)) {
            if (anchorQuery != null)
                anchorQuery.target.set(MagicLayout.Anchor.START, globalParent, 0, length);
        }
        if (expressions[2].isEmpty()) {
            return;
        }

        // Leading '+' and '-' characters fold into the sign, each '-' flipping it: "--4px" gives
        // +4 and "-4px" gives -4. The first other character, a space included, ends the scan, and
        // evalSize trims what is left.
        int nextChar = 0;
        while (nextChar < expressions[2].length()) {
            String c = expressions[2].substring(nextChar, nextChar + 1);
            if (c.equals("-")) {
                sign*= -1;
            } else if (!c.equals("+")) {
                break;
            }
            nextChar++;
        }
        String expr = expressions[2].substring(nextChar);
        // Relative offsets refer to the child's own length, so "+ 50%" on a child 80 wide gives
        // 40. The value is truncated to int before the sign is applied.
        double offset = evalSize(globalParent, child, expr, (double)childLength, listOfDeps, resolver);
        if (anchorQuery != null) {
            anchorQuery.offset = sign * (int) offset;
        }
    }

    /**
     * Reused by every getBoundsOfVisible call, so a returned Rect is overwritten by the next call.
     */
    private Rect mVisibleBounds = new Rect();

    /**
     * Unions the edges of the visible children of parent other than excludeView. With none
     * visible, the result is all zeros.
     */
    private Rect getBoundsOfVisible(MagicLayout parent, View excludeView, List<View> listOfDeps) {
        mVisibleBounds.set(0,0,0,0);
        boolean firstHit = true;
        List<View> orderedChildren = parent.getOrderedChildren();
        for (View v : orderedChildren) {
            if (v == excludeView) {
                continue;
            }
            // Every other child is recorded, visible or not, so a later visibility change still
            // counts as a dependency.
            if (listOfDeps != null && !listOfDeps.contains(v)) {
                listOfDeps.add(v);
            }
            if (v.getVisibility() != View.VISIBLE) {
                continue;
            }
            // The first visible child seeds the rect, so the initial zero rectangle is not unioned
            // in and the origin is not forced into the bounds.
            if (firstHit) {
                mVisibleBounds.set(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                firstHit = false;
            } else {
                mVisibleBounds.union(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            }
        }
        return mVisibleBounds;
    }

    /**
     * Tells whether the part after "of" names the given property on this same view. "1/2 of
     * height" with property "height" is true; "1/2 of photo.height" is true only when the view's
     * id equals the id named photo. Expressions without "of" are false.
     */
    private boolean hasSelfReferenceOnProperty(View view, String expression, String property) {
        if (expression == null || expression.isEmpty()) {
            return false;
        }
        int ofIndex = expression.indexOf("of");
        if (ofIndex < 0) {
            return false;
        }
        String reference = expression.substring(ofIndex + 2).trim();
        int delim = reference.indexOf('.');
        if (delim < 0) {
            return reference.equals(property);
        }
        String subject = reference.substring(0, delim).trim();
        // A name with no matching id gives 0, which matches only a view whose id is also 0.
        int refViewId = mContext.getResources().getIdentifier(subject, "id", mContext.getPackageName());
        if (view.getId() != refViewId) {
            return false;
        }
        String pty = reference.substring(delim + 1).trim();
        return pty.equals(property);
    }

    /**
     * Records the view behind an anchor id under the attribute index key, replacing any list
     * already there. An id with no view found adds nothing.
     */
    private void addDependency(int refViewId, View referrer, int targetPropertyId) {
        View refView = ViewUtils.findViewById(refViewId, referrer);
        if (refView != null) {
            List<View> depList = new ArrayList<>();
            depList.add(refView);
            mDependencies.put(targetPropertyId, depList);
        }
    }

    /**
     * Runs a size evaluation with a reference of 0.0 only to fill depList through evalRef; the
     * numeric result is discarded.
     */
    private void addSizeDependencies(String expression, ViewGroup globalParent, View referrer, int targetPropertyId) {
        if (expression == null || expression.isEmpty()) {
            return;
        }
        List<View> depList = new ArrayList<>();
        evalSize(globalParent, referrer, expression, 0.0, depList, layoutResolver);
        if (!depList.isEmpty()) {
            mDependencies.put(targetPropertyId, depList);
        }
    }

    private void addPosDependencies(String expression, MagicLayout parent, ViewGroup globalParent, View referrer, int targetPropertyId) {
        if (expression == null || expression.isEmpty()) {
            return;
        }
        List<View> depList = new ArrayList<>();
        // A null anchor query and zero range readers make this a dry run that only fills depList,
        // which includes all siblings when a "visible" target is used.
        evalAlignXYExpression(null, parent, globalParent, referrer, 0, 0,
                new RangeReader<View>() {
                    public int getMin(View v) {
                        return 0;
                    }

                    public int getMax(View v) {
                        return 0;
                    }
                },
                new RangeReader<Rect>() {
                    public int getMin(Rect r) {
                        return 0;
                    }

                    public int getMax(Rect r) {
                        return 0;
                    }
                },
                expression, depList, layoutResolver);
        if (!depList.isEmpty()) {
            mDependencies.put(targetPropertyId, depList);
        }
    }

    /**
     * The next initDependencies call then rebuilds both collections; until then the cached result
     * stays in use.
     */
    public void invalidateDependencies() {
        mDependenciesInitialized = false;
    }

    /**
     * Builds the dependency data once and caches it; later calls return at once until
     * invalidateDependencies. Expressions are scanned with layoutResolver, and globalParent, the
     * topmost ViewGroup ancestor, is what unqualified properties and anchor fallbacks refer to.
     */
    public void initDependencies(MagicLayout parent, View referrer) {
        if (mDependenciesInitialized)
            return;

        mDependencies.clear();
        mDependencySet.clear();

        // Find global root parent
        ViewParent walker = parent.getParent();
        // Keeps the last ViewGroup met while walking up, so the result is the topmost ViewGroup
        // ancestor. Parents that are not ViewGroups, such as the view root, are skipped.
        ViewGroup globalParent = parent;
        while (walker != null) {
            if (walker instanceof ViewGroup) {
                globalParent = (ViewGroup) walker;
            }
            walker = walker.getParent();
        }

        // Keys are the attribute indices in R.styleable.MagicLayout_Layout
        addDependency(mAbove, referrer, 0);
        addDependency(mBelow, referrer, 9);
        addDependency(mToLeftOf, referrer, 22);
        addDependency(mToRightOf, referrer, 23);
        addSizeDependencies(mMarginLeft, globalParent, referrer, 18);
        addSizeDependencies(mMarginTop, globalParent, referrer, 20);
        addSizeDependencies(mMarginRight, globalParent, referrer, 19);
        addSizeDependencies(mMarginBottom, globalParent, referrer, 17);
        addSizeDependencies(mLayoutWidth, globalParent, referrer, 16);
        addSizeDependencies(mLayoutHeight, globalParent, referrer, 13);
        addSizeDependencies(mLayoutMaxWidth, globalParent, referrer, 15);
        addSizeDependencies(mLayoutMaxHeight, globalParent, referrer, 14);
        addSizeDependencies(mTextSize, globalParent, referrer, 21);
        addPosDependencies(mAlignX, parent, globalParent, referrer, 7);
        addPosDependencies(mAlignY, parent, globalParent, referrer, 8);

        // Flattens all lists into the set, while the map itself also keeps views outside this
        // parent.
        for (int i = 0; i < mDependencies.size(); i++) {
            List<View> viewList = mDependencies.get(mDependencies.keyAt(i));
            for (View v : viewList) {
                // Only other views belonging to the current parent count
                if (v == referrer || v.getParent() != parent) {
                    continue;
                }
                mDependencySet.add(v);
            }
        }
        // Set last, so a scan that throws is retried on the next call.
        mDependenciesInitialized = true;
    }

    /**
     * Counts keys with any referenced view, including views outside the parent, so it can be true
     * while hasDependencyOn is false for every sibling.
     */
    public boolean hasReferences() {
        return mDependencies.size() > 0;
    }

    /**
     * True only for siblings under the same MagicLayout that some expression or anchor references,
     * as collected by the last initDependencies.
     */
    public boolean hasDependencyOn(View view) {
        return mDependencySet.contains(view);
    }
}
