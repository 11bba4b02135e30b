package se.synenia.media.reader.model;

import android.graphics.Typeface;

import se.synenia.media.reader.utils.ViewUtils;

/**
 * The reader's text settings at one moment: text size in pixels, line spacing multiplier, line
 * width as a fraction of the view width, display mode, speech on or off and the typeface.
 */
public class ReaderSettingsValues {
    private final int textSizePx;
    private final float lineSpacing;
    private final float lineWidth;
    private final DisplayMode displayMode;
    private final boolean ttsEnabled;
    private final Typeface typeface;

    /**
     * textSizePx is in pixels, and getTextSizeSp converts it. All fields are final, but the
     * typeface object is shared, not copied.
     */
    public ReaderSettingsValues(int textSizePx, float lineSpacing, float lineWidth, DisplayMode displayMode,
                                boolean ttsEnabled, Typeface typeface) {
        this.textSizePx = textSizePx;
        this.lineSpacing = lineSpacing;
        this.lineWidth = lineWidth;
        this.displayMode = displayMode;
        this.ttsEnabled = ttsEnabled;
        this.typeface = typeface;
    }

    /**
     * The text size in sp, as TextView.setTextSize(float) takes it.
     */
    public float getTextSizeSp() {
        // ViewUtils gives a double, and TextView.setTextSize takes a float.
        return (float) ViewUtils.pxToSp(textSizePx);
    }

    public float getLineSpacing() {
        return lineSpacing;
    }

    public float getLineWidth() {
        // A fraction of the view width, not pixels.
        return lineWidth;
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    public boolean isTtsEnabled() {
        return ttsEnabled;
    }

    public Typeface getTypeface() {
        return typeface;
    }
}
