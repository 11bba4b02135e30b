/*
 * Draws a solid rounded card with a faint one-pixel outline over a soft drop shadow along its
 * right and bottom edges. The card is inset from the bounds by the shadow width on those two
 * sides. onBoundsChange must run before draw is useful. It builds the card path, shifts a
 * same-sized rectangle down and right by the shadow width, and cuts that rectangle's right and
 * bottom margin into five rectangular strips, each with its own fading gradient. draw paints the
 * strips first and then the card on top, so the card hides each strip's inner part. Before any
 * bounds are set, the gradients stay null and the card path is empty, so nothing visible is drawn.
 */
package se.synenia.media.reader.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Rounded background with a drop shadow along the right and bottom edges.
 */
public class ReaderSettingsBackgroundDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Path rightShadowPath = new Path();
    private final Path bottomShadowPath = new Path();
    private final Path blCornerShadowPath = new Path();
    private final Path brCornerShadowPath = new Path();
    private final Path trCornerShadowPath = new Path();
    private final RectF rect = new RectF();
    private final RectF shadowRect = new RectF();
    private final RectF tempRect = new RectF();
    /**
     * Every shadow gradient runs from black at alpha 0x40 at its start to fully transparent black
     * at its end.
     */
    private final int[] shadowColors = new int[]{Color.argb(0x40, 0, 0, 0), Color.argb(0, 0, 0, 0)};

    private final int color;
    private final int cornerRadius;
    private final int dropShadowWidth;

    private LinearGradient rightGradient = null;
    private LinearGradient bottomGradient = null;
    private RadialGradient blCornerGradient = null;
    private RadialGradient brCornerGradient = null;
    private RadialGradient trCornerGradient = null;

    public ReaderSettingsBackgroundDrawable(int color, int cornerRadius, int dropShadowWidth) {
        path.setFillType(Path.FillType.EVEN_ODD);

        this.color = color;
        this.cornerRadius = cornerRadius;
        this.dropShadowWidth = dropShadowWidth;
    }

    @Override
    public void draw(Canvas canvas) {
        // Shadow strips go first so the card fill painted afterwards covers the parts of the
        // strips that lie under it.
        paint.setStyle(Paint.Style.FILL);
        if (trCornerGradient != null) {
            paint.setShader(trCornerGradient);
            canvas.drawPath(trCornerShadowPath, paint);
        }
        if (rightGradient != null) {
            paint.setShader(rightGradient);
            canvas.drawPath(rightShadowPath, paint);
        }
        if (brCornerGradient != null) {
            paint.setShader(brCornerGradient);
            canvas.drawPath(brCornerShadowPath, paint);
        }
        if (bottomGradient != null) {
            paint.setShader(bottomGradient);
            canvas.drawPath(bottomShadowPath, paint);
        }
        if (blCornerGradient != null) {
            paint.setShader(blCornerGradient);
            canvas.drawPath(blCornerShadowPath, paint);
        }

        // The shader must be cleared here, or the last corner gradient would paint the card
        // instead of the solid fill color.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawPath(path, paint);

        // A one-pixel outline in black at alpha 0x20 is traced over the same rounded path as the
        // fill.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        int strokeColor = Color.argb(0x20, 0, 0, 0);
        paint.setColor(strokeColor);
        canvas.drawPath(path, paint);

        paint.setColor(color);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Reports the drawable as transparent rather than opaque, because the shadow and corners
        // leave partly see-through pixels.
        return PixelFormat.TRANSPARENT;
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        // The card keeps dropShadowWidth free on the right and bottom for the shadow; for example,
        // bounds 0,0,200,100 with a shadow of 10 give a card of 0,0,190,90.
        rect.set(bounds.left, bounds.top, bounds.right - dropShadowWidth, bounds.bottom - dropShadowWidth);

        path.reset();
        path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);

        // The shadow area is the card moved right and down by the shadow width, so the example
        // gives 10,10,200,100.
        shadowRect.set(rect.left + dropShadowWidth, rect.top + dropShadowWidth, rect.right + dropShadowWidth, rect.bottom + dropShadowWidth);

        // Each corner strip is an r-by-r square, and the straight strips fill the space between
        // the squares; a corner radius of 8 gives r = 18 in the example.
        int r = dropShadowWidth + cornerRadius;

        tempRect.set(shadowRect.right - r, shadowRect.top, shadowRect.right, shadowRect.top + r);
        trCornerShadowPath.reset();
        trCornerShadowPath.addRect(tempRect, Path.Direction.CW);
        // The radial gradient is centred on the square's inner bottom-left corner with radius r,
        // so the shadow fades outward toward the top-right.
        trCornerGradient = new RadialGradient(tempRect.left, tempRect.bottom, tempRect.width(), shadowColors, null, Shader.TileMode.CLAMP);

        // The right strip lies between the two right-hand corner squares; in the example it spans
        // x 182..200 and y 28..82, fading left to right.
        tempRect.set(shadowRect.right - r, shadowRect.top + r, shadowRect.right, shadowRect.bottom - r);
        rightShadowPath.reset();
        rightShadowPath.addRect(tempRect, Path.Direction.CW);
        rightGradient = new LinearGradient(tempRect.left, 0, tempRect.right, 0, shadowColors, null, Shader.TileMode.CLAMP);

        tempRect.set(shadowRect.right - r, shadowRect.bottom - r, shadowRect.right, shadowRect.bottom);
        brCornerShadowPath.reset();
        brCornerShadowPath.addRect(tempRect, Path.Direction.CW);
        brCornerGradient = new RadialGradient(tempRect.left, tempRect.top, tempRect.width(), shadowColors, null, Shader.TileMode.CLAMP);

        // The bottom strip lies between the two bottom corner squares, x 28..182 and y 82..100 in
        // the example, fading from top to bottom.
        tempRect.set(shadowRect.left + r, shadowRect.bottom - r, shadowRect.right - r, shadowRect.bottom);
        bottomShadowPath.reset();
        bottomShadowPath.addRect(tempRect, Path.Direction.CW);
        bottomGradient = new LinearGradient(0, tempRect.top, 0, tempRect.bottom, shadowColors, null, Shader.TileMode.CLAMP);

        // The bottom-left square is centred on its top-right corner, so this shadow fades outward
        // toward the bottom-left.
        tempRect.set(shadowRect.left, shadowRect.bottom - r, shadowRect.left + r, shadowRect.bottom);
        blCornerShadowPath.reset();
        blCornerShadowPath.addRect(tempRect, Path.Direction.CW);
        blCornerGradient = new RadialGradient(tempRect.right, tempRect.top, tempRect.width(), shadowColors, null, Shader.TileMode.CLAMP);
    }
}
