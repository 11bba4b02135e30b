/*
 * Defines three reading color themes. Each has an index, the id of the button that selects it, and
 * colors for the page, text, bars, dialogs and accent. fromIndex turns an integer index back into
 * a mode; the getters only expose the fixed values.
 */
package se.synenia.media.reader.model;

import android.graphics.Color;

import se.synenia.media.reader.R;

public enum DisplayMode {

    /**
     * Arguments in order: index, button id, background, foreground, bar background, dialog
     * background, accent, accent complementary.
     */
    NORMAL(0, R.id.display_mode_white_button, Color.WHITE, Color.rgb(0x33, 0x33, 0x33), Color.rgb(0xf8, 0xf7, 0xf8), Color.WHITE, Color.rgb(0x64, 0x8f, 0xdf), Color.WHITE),
    INVERTED(1, R.id.display_mode_inverted_button, Color.BLACK, Color.rgb(0xed, 0xed, 0xed), Color.rgb(0x22, 0x22, 0x22), Color.rgb(0x1c, 0x1c, 0x1c), Color.rgb(0x48, 0x66, 0x98), Color.rgb(0xed, 0xed, 0xed)),
    SEPIA(2, R.id.display_mode_sepia_button, Color.rgb(0xf7, 0xed, 0xd8), Color.rgb(0x6f, 0x42, 0x1a), Color.rgb(0xe9, 0xdb, 0xc6), Color.rgb(0xf7, 0xed, 0xd8), Color.rgb(0x6a, 0x7e, 0xa3), Color.rgb(0xf3, 0xed, 0xde)),
    ;

    /**
     * The index matches the ordinal for each constant but is a separate field, so reordering the
     * constants would not change it.
     */
    private int index;
    private int buttonId;
    private int backgroundColor;
    private int foregroundColor;
    private int barBackgroundColor;
    private int dialogBackgroundColor;
    private int accentColor;
    private int accentComplementaryColor;

    DisplayMode(int index, int buttonId, int backgroundColor, int foregroundColor, int barBackgroundColor, int dialogBackgroundColor, int accentColor, int accentComplementaryColor) {
        this.index = index;
        this.buttonId = buttonId;
        this.backgroundColor = backgroundColor;
        this.foregroundColor = foregroundColor;
        this.barBackgroundColor = barBackgroundColor;
        this.dialogBackgroundColor = dialogBackgroundColor;
        this.accentColor = accentColor;
        this.accentComplementaryColor = accentComplementaryColor;
    }

    /**
     * Searches on the index field rather than the ordinal: fromIndex(2) gives SEPIA, and any value
     * outside 0 to 2 gives null, which callers must handle.
     */
    public static DisplayMode fromIndex(int index) {
        for (DisplayMode mode : DisplayMode.values()) {
            if(index == mode.index) {
                return mode;
            }
        }

        return null;
    }

    public int getAccentColor() {
        return accentColor;
    }

    public int getAccentComplementaryColor() {
        return accentComplementaryColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getBarBackgroundColor() {
        return barBackgroundColor;
    }

    public int getButtonId() {
        return buttonId;
    }

    public int getDialogBackgroundColor() {
        return dialogBackgroundColor;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public int getIndex() {
        return index;
    }

}
