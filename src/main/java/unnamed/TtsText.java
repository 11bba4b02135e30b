package unnamed;

/**
 * A text as handed to a speech engine: the string the engine speaks, and the way back from a
 * position in that string to the position in the displayed text.
 */
public class TtsText {

    private final String text;

    public TtsText(String text) {
        this.text = text;
    }

    /**
     * The string to speak: the displayed text as it stands.
     */
    public String getTtsString() {
        return text;
    }

    /**
     * The index in the displayed text of index i of the spoken string. The spoken string is the
     * displayed text itself, so the index is the same.
     */
    public int toDisplayIndex(int i) {
        // There is no range check: any i, even a negative one, is returned as is.
        return i;
    }
}
