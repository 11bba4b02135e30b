package unnamed;

/**
 * A text as handed to a speech engine: the string the engine speaks, and the way back from a
 * position in that string to the position in the displayed text.
 */
public class rj1 {

    private final String text;

    public rj1(String text) {
        this.text = text;
    }

    /**
     * The string to speak: the displayed text as it stands.
     */
    public String c() {
        return text;
    }

    /**
     * The index in the displayed text of index i of the spoken string. The spoken string is the
     * displayed text itself, so the index is the same.
     */
    public int a(int i) {
        return i;
    }
}
