/*
 * A text span that applies the typeface of a given Font and FontWeight both when text is measured
 * and when it is drawn. The typeface is resolved once in the constructor, so measuring and drawing
 * always use the same object.
 */
package se.synenia.media.reader.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import se.synenia.media.reader.model.Font;
import se.synenia.media.reader.model.FontWeight;

public class TypefaceSpan extends MetricAffectingSpan {

    public final Font font;
    public final FontWeight weight;
    public final Typeface typeface;

    public TypefaceSpan(Context context, Font font, FontWeight weight) {
        this.font   = font;
        this.weight = weight;
        this.typeface = font.getTypeface(context, weight);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setTypeface(typeface);
    }

    /**
     * Setting the typeface here as well makes line breaking and sizing match what updateDrawState
     * renders.
     */
    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(typeface);
    }
}
