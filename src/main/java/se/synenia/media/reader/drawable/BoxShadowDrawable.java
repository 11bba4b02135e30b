/*
 * Draws a filled rounded rectangle with a fading shadow band and an optional solid selection band
 * around it. All of this is painted into an offscreen bitmap, which is then copied to the target
 * canvas at a combined alpha. onBoundsChange does the geometry: it sizes the bitmap, and sets the
 * body rectangle inset by the shadow width. For the shadow and for the selection it builds eight
 * regions, four edge strips and four corners, through PathSet, plus one gradient per shadow
 * region. draw clears the bitmap, paints the enabled shadow regions, then the enabled selection
 * regions, and the body last. Widths, radius and per-edge flags come from an Adapter, so draw
 * shows nothing until a non-empty bounds change has happened.
 */
package se.synenia.media.reader.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class BoxShadowDrawable extends Drawable {

    /**
     * Indices into the four-element edge flag arrays from Adapter, in the order left 0, top 1,
     * right 2, bottom 3.
     */
    public static final int TOP_EDGE = 1;
    public static final int RIGHT_EDGE = 2;
    public static final int BOTTOM_EDGE = 3;
    public static final int LEFT_EDGE = 0;

    /**
     * Indices of the eight regions in PathSet and shadowGradients, going clockwise from the left
     * edge.
     */
    private static final int LEFT = 0;
    private static final int TOPLEFT = 1;
    private static final int TOP = 2;
    private static final int TOPRIGHT = 3;
    private static final int RIGHT = 4;
    private static final int BOTTOMRIGHT = 5;
    private static final int BOTTOM = 6;
    private static final int BOTTOMLEFT = 7;

    /**
     * Holds two colors: the shadow color at its own alpha, then the same RGB fully transparent;
     * every gradient fades from the first to the second.
     */
    private final int[] shadowColors;
    /**
     * The fill color with its alpha removed; that alpha is kept in colorAlpha and applied to the
     * whole bitmap when it is copied out, shadow included.
     */
    private final int color;

    private final Paint paint;
    private final Path roundedRectPath;
    private final PathSet shadowPaths = new PathSet();
    private final PathSet selectionPaths = new PathSet();
    private final int colorAlpha;
    private final int selectionColor;

    private final Adapter adapter;

    /**
     * One shader per region index; a corner entry is null when its region has no width.
     */
    private Shader[] shadowGradients;

    private Bitmap bitmap = null;
    private final Canvas internalCanvas;
    private final Rect bitmapRect = new Rect();
    private final Rect canvasRect = new Rect();

    /**
     * innerRect is reused, first for the shadow's inner edge and then for the selection's; this
     * works because setPaths copies its values into its own rects.
     */
    private final RectF innerRect, outerRect, tempRect;

    private int globalAlpha;

    public static class PathSet {

        private final RectF[] rects;
        private final Path[] paths;

        public PathSet() {
            rects = new RectF[8];
            paths = new Path[8];

            for (int i = 0; i < 8; i++) {
                rects[i] = new RectF();
                paths[i] = new Path();
            }
        }

        public Path getPath( int direction ) {
            return paths[direction];
        }

        public RectF[] getRects() {
            return rects;
        }

        /**
         * An edge flag set to false widens the two neighbouring strips to the enclosure's edge.
         * For example, with the top disabled, the left and right strips run up to enclosure.top,
         * and the top-left corner is not drawn because draw needs both edges. Corner rects are
         * always computed; draw decides whether to use them.
         */
        public void setPaths( RectF inner_ret, RectF enclosure, boolean[] addSide ) {
            // addRect appends to a path, so the old rectangles must be cleared first.
            for (Path path : paths) {
                path.reset();
            }

            boolean left = !addSide[LEFT_EDGE];
            boolean top = !addSide[TOP_EDGE];
            boolean right = !addSide[RIGHT_EDGE];
            boolean bottom = !addSide[BOTTOM_EDGE];

            // Edges
            rects[LEFT].set(enclosure.left, top ? enclosure.top : inner_ret.top, inner_ret.left, bottom ? enclosure.bottom : inner_ret.bottom);
            rects[TOP].set(left ? enclosure.left : inner_ret.left, enclosure.top, right ? enclosure.right : inner_ret.right, inner_ret.top);
            rects[RIGHT].set(inner_ret.right, top ? enclosure.top : inner_ret.top, enclosure.right, bottom ? enclosure.bottom : inner_ret.bottom);
            rects[BOTTOM].set(left ? enclosure.left : inner_ret.left, inner_ret.bottom, right ? enclosure.right : inner_ret.right, enclosure.bottom);

            // Corners
            rects[TOPLEFT].set(enclosure.left, enclosure.top, inner_ret.left, inner_ret.top);
            rects[TOPRIGHT].set(inner_ret.right, enclosure.top, enclosure.right, inner_ret.top);
            rects[BOTTOMLEFT].set(enclosure.left, inner_ret.bottom, inner_ret.left, enclosure.bottom);
            rects[BOTTOMRIGHT].set(inner_ret.right, inner_ret.bottom, enclosure.right, enclosure.bottom);

            for (int i = 0; i < 8; i++) {
                paths[i].addRect(rects[i], Path.Direction.CW);
            }
        }
    }

    /**
     * Convenience form with no selection band: selection color 0 and selection width 0.
     */
    public BoxShadowDrawable(int backgroundColor, int shadowColor, int cornerRadius, int shadowSize) {
        this(backgroundColor, shadowColor, 0, new StandardAdapter(cornerRadius, shadowSize, 0));
    }

    public BoxShadowDrawable(int fillColor, int shadowColor, int selectionColor, Adapter adapter) {
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.shadowGradients = new Shader[8];
        this.internalCanvas = new Canvas();
        this.globalAlpha = 255;
        this.outerRect = new RectF();
        this.innerRect = new RectF();
        this.tempRect = new RectF();

        this.roundedRectPath = new Path();

        this.colorAlpha = Color.alpha(fillColor);
        this.color = Color.rgb(Color.red(fillColor), Color.green(fillColor), Color.blue(fillColor));
        this.selectionColor = selectionColor;
        this.adapter = adapter;

        int alpha = Color.alpha(shadowColor);
        int red = Color.red(shadowColor);
        int green = Color.green(shadowColor);
        int blue = Color.blue(shadowColor);
        // Both entries keep the shadow's RGB, so the fade changes only alpha and does not drift
        // toward black.
        this.shadowColors = new int[]{Color.argb(alpha, red, green, blue), Color.argb(0, red, green, blue)};
    }

    /**
     * Draws the region only when every listed edge is enabled; corners pass both neighbouring
     * edges. It fills with the solid selection color, so the paint's shader must already be
     * cleared.
     */
    private void drawSelectionPath(int position, boolean[] enabled, int... positions) {
        for (int iterator : positions) {
            if (!enabled[iterator]) {
                return;
            }
        }

        paint.setColor(selectionColor);
        internalCanvas.drawPath(selectionPaths.getPath(position), paint);
    }

    private void drawShadowPath(int position, boolean[] enabled, int... positions) {
        for (int iterator : positions) {
            if (!enabled[iterator]) {
                return;
            }
        }

        // With a shader set, the paint's color is ignored but its alpha still applies; draw sets
        // opaque white first so the gradient shows at full strength.
        paint.setShader(shadowGradients[position]);
        internalCanvas.drawPath(shadowPaths.getPath(position), paint);
    }

    private LinearGradient newLinear(float startX, float startY, float endX, float endY) {
        return new LinearGradient(startX, startY, endX, endY, shadowColors, null, Shader.TileMode.CLAMP);
    }

    /**
     * RadialGradient rejects a radius that is not positive; a zero-width corner has no area to
     * fill, so null is returned.
     */
    private RadialGradient newRadial(float x, float y, float radius) {
        if (radius <= 0) {
            return null;
        }
        return new RadialGradient(x, y, radius, shadowColors, null, Shader.TileMode.CLAMP);
    }

    /**
     * Reads the region rect from shadowPaths, so it must run after shadowPaths.setPaths in
     * onBoundsChange.
     */
    private void setShadowGradient(int direction, ShaderFactory shaderFactory) {
        RectF rect = shadowPaths.getRects()[direction];
        shadowGradients[direction] = shaderFactory.create(rect);
    }

    @Override
    public void draw(Canvas canvas) {
        // The bitmap stays null until onBoundsChange sees a non-zero width and height.
        if (bitmap == null) {
            return;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);

        int red = Color.red(shadowColors[0]);
        int green = Color.green(shadowColors[0]);
        int blue = Color.blue(shadowColors[0]);
        int transparentColor = Color.argb(0, red, green, blue);

        paint.setColor(transparentColor);
        // SRC mode writes the transparent color straight over the pixels instead of blending,
        // which erases the previous frame.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        // Clears the area of getBounds(), which the translated internal canvas maps onto the
        // bitmap.
        internalCanvas.drawRect(getBounds(), paint);
        paint.setXfermode(null);
        paint.setColor(Color.WHITE);

        boolean[] shadows = adapter.queryEnabledShadowEdges();

        drawShadowPath(TOPLEFT, shadows, LEFT_EDGE, TOP_EDGE);
        drawShadowPath(TOPRIGHT, shadows, RIGHT_EDGE, TOP_EDGE);
        drawShadowPath(BOTTOMLEFT, shadows, LEFT_EDGE, BOTTOM_EDGE);
        drawShadowPath(BOTTOMRIGHT, shadows, RIGHT_EDGE, BOTTOM_EDGE);
        drawShadowPath(LEFT, shadows, LEFT_EDGE);
        drawShadowPath(TOP, shadows, TOP_EDGE);
        drawShadowPath(RIGHT, shadows, RIGHT_EDGE);
        drawShadowPath(BOTTOM, shadows, BOTTOM_EDGE);

        // Cleared so the selection regions fill with their plain color instead of the last shadow
        // gradient.
        paint.setShader(null);

        boolean[] selections = adapter.queryEnabledSelectionEdges();

        drawSelectionPath(TOPLEFT, selections, LEFT_EDGE, TOP_EDGE);
        drawSelectionPath(TOPRIGHT, selections, RIGHT_EDGE, TOP_EDGE);
        drawSelectionPath(BOTTOMLEFT, selections, LEFT_EDGE, BOTTOM_EDGE);
        drawSelectionPath(BOTTOMRIGHT, selections, RIGHT_EDGE, BOTTOM_EDGE);
        drawSelectionPath(LEFT, selections, LEFT_EDGE);
        drawSelectionPath(TOP, selections, TOP_EDGE);
        drawSelectionPath(RIGHT, selections, RIGHT_EDGE);
        drawSelectionPath(BOTTOM, selections, BOTTOM_EDGE);

        // The body is drawn last. Each shadow strip reaches cornerRadius past the body edge, and
        // that opaque end of its gradient is hidden under the fill. For example, with width 100,
        // shadow 10 and radius 5, the body starts at x=10 and the left strip spans x 0 to 15,
        // opaque at 15.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        internalCanvas.drawPath(roundedRectPath, paint);

        canvasRect.set(getBounds());
        // Combines drawable alpha and fill alpha; for example, 255 and 128 give 255*128/255 = 128
        // for the whole bitmap.
        paint.setAlpha(globalAlpha * colorAlpha / 255);
        canvas.drawBitmap(bitmap, bitmapRect, canvasRect, paint);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        // The adapter gets the new bounds, so widths and radius may depend on the size.
        int shadowSize = adapter.getShadowWidth(bounds);
        int selectionSize = adapter.getSelectionWidth(bounds);
        int cornerRadius = adapter.getCornerRadius(bounds);

        int shadowRectSize = shadowSize + cornerRadius;
        int selectionRectSize = selectionSize + cornerRadius;
        boolean[] shadowEnabled = adapter.queryEnabledShadowEdges();
        boolean[] selectionEnabled = adapter.queryEnabledSelectionEdges();

        // The old bitmap is recycled before a new one of the new size is allocated.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }

        // Bitmap.createBitmap rejects a zero dimension, so for empty bounds the bitmap stays null
        // and draw does nothing.
        if (bounds.width() != 0 && bounds.height() != 0) {
            bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);

            internalCanvas.setBitmap(bitmap);
            // The matrix is reset before translating, so offsets from earlier bounds do not add
            // up. The translation then maps bounds coordinates onto the bitmap's origin.
            internalCanvas.setMatrix(null);
            internalCanvas.translate(-bounds.left, -bounds.top);
            bitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());

            outerRect.set(bounds);

            int centerX = bounds.centerX();
            int centerY = bounds.centerY();

            // Each inset is clamped at the center, so the rectangle never turns inside out. For
            // example, width 20 with shadow 15 gives left min(10,15)=10 and right max(10,5)=10, an
            // empty width.
            tempRect.set(Math.min(centerX, bounds.left + shadowSize), Math.min(centerY, bounds.top + shadowSize), Math.max(centerX, bounds.right - shadowSize), Math.max(centerY, bounds.bottom - shadowSize));
            roundedRectPath.reset();
            roundedRectPath.addRoundRect(tempRect, cornerRadius, cornerRadius, Path.Direction.CW);

            innerRect.set(Math.min(centerX, bounds.left + shadowRectSize), Math.min(centerY, bounds.top + shadowRectSize), Math.max(centerX, bounds.right - shadowRectSize), Math.max(centerY, bounds.bottom - shadowRectSize));

            shadowPaths.setPaths(innerRect, outerRect, shadowEnabled);

            innerRect.set(Math.min(centerX, bounds.left + selectionRectSize), Math.min(centerY, bounds.top + selectionRectSize), Math.max(centerX, bounds.right - selectionRectSize), Math.max(centerY, bounds.bottom - selectionRectSize));

            selectionPaths.setPaths(innerRect, outerRect, selectionEnabled);

            // Each corner gradient is centred on the inner corner of its region, with the region's
            // width as radius, so it fades outward from the body.
            setShadowGradient(TOPLEFT, rect -> newRadial(rect.right, rect.bottom, rect.width()));
            setShadowGradient(TOPRIGHT, rect -> newRadial(rect.left, rect.bottom, rect.width()));
            setShadowGradient(BOTTOMLEFT, rect -> newRadial(rect.right, rect.top, rect.width()));
            setShadowGradient(BOTTOMRIGHT, rect -> newRadial(rect.left, rect.top, rect.width()));

            // Each edge gradient runs from the strip's inner side, at the full shadow color, to
            // its outer side, transparent; CLAMP fills the rest of the axis.
            setShadowGradient(LEFT, rect -> newLinear(rect.right, 0, rect.left, 0));
            setShadowGradient(TOP, rect -> newLinear(0, rect.bottom, 0, rect.top));
            setShadowGradient(RIGHT, rect -> newLinear(rect.left, 0, rect.right, 0));
            setShadowGradient(BOTTOM, rect -> newLinear(0, rect.top, 0, rect.bottom));
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.globalAlpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    /**
     * Returns fixed values whatever the bounds. The edge arrays are public and can be changed, but
     * onBoundsChange also reads them, so a change to the strip geometry takes effect only on the
     * next bounds change.
     */
    public static class StandardAdapter implements Adapter {

        private int cornerRadius, shadowWidth, selectionWidth;
        public final boolean[] shadowEdges = new boolean[]{true, true, true, true};
        public final boolean[] selectionEdges;

        public StandardAdapter(int cornerRadius, int shadowWidth) {
            this(cornerRadius, shadowWidth, 0);
        }

        public StandardAdapter(int cornerRadius, int shadowWidth, int selectionWidth) {
            this(cornerRadius, shadowWidth, selectionWidth, false);
        }

        /**
         * The one selectionEdge flag turns the selection band on or off for all four edges at
         * once.
         */
        public StandardAdapter(int cornerRadius, int shadowWidth, int selectionWidth, boolean selectionEdge) {
            this.cornerRadius = cornerRadius;
            this.shadowWidth = shadowWidth;
            this.selectionWidth = selectionWidth;
            this.selectionEdges = new boolean[]{selectionEdge, selectionEdge, selectionEdge, selectionEdge};
        }

        @Override
        public int getCornerRadius(Rect rect) {
            return cornerRadius;
        }

        @Override
        public int getSelectionWidth(Rect rect) {
            return selectionWidth;
        }

        @Override
        public int getShadowWidth(Rect rect) {
            return shadowWidth;
        }

        @Override
        public boolean[] queryEnabledShadowEdges() {
            return shadowEdges;
        }

        @Override
        public boolean[] queryEnabledSelectionEdges() {
            return selectionEdges;
        }
    }

    /**
     * Supplies the sizing for a given bounds. Both edge arrays are indexed by the *_EDGE constants
     * and need at least four entries.
     */
    public interface Adapter {

        int getCornerRadius(Rect bounds);

        int getSelectionWidth(Rect bounds);

        int getShadowWidth(Rect bounds);

        boolean[] queryEnabledShadowEdges();

        boolean[] queryEnabledSelectionEdges();
    }

    /**
     * Builds a shader from a region rect; onBoundsChange passes lambdas that call newRadial or
     * newLinear.
     */
    public interface ShaderFactory {

        Shader create(RectF rect);
    }
}
