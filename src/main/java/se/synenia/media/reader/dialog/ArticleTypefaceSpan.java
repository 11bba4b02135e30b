package se.synenia.media.reader.dialog;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Span that sets the article typeface chosen in the reader settings, for both drawing and
 * measuring. Bold and italic from spans applied before it are kept, faked when the typeface lacks
 * that style.
 */
public class ArticleTypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public ArticleTypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    private void apply(Paint paint) {
        Typeface old = paint.getTypeface();
        // A paint with no typeface counts as normal style.
        int oldStyle = old == null ? Typeface.NORMAL : old.getStyle();

        Typeface styled = Typeface.create(typeface, oldStyle);
        // These are style bits asked for but missing from the styled typeface. For example,
        // oldStyle BOLD_ITALIC (3) with an italic-only family gives fake = BOLD (1).
        int fake = oldStyle & ~styled.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            // A negative skew slants the glyphs to the right, as a fake italic.
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(styled);
    }

    /**
     * Drawing and measuring get the same typeface and fakes, so measured widths match the drawn
     * text.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        apply(ds);
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        apply(p);
    }
}
