package unnamed;

/**
 * One value of a document that matched a named schema definition.
 */
public class SchemaMatch {
    /**
     * Name of the matched definition: the last segment of the "$ref" that led to it, for example
     * "paragraph_body" for "#/definitions/paragraph_body".
     */
    public final String type;

    /**
     * The matched value as parsed: a Map for an object, a List for an array, else the plain value.
     */
    public final Object value;

    /**
     * Depth of the value in the document: the root is 0, and every object property or array item
     * is one deeper than its parent.
     */
    public final int depth;

    /**
     * The values are stored as given with no check; value is null for a JSON null.
     */
    public SchemaMatch(String type, Object value, int depth) {
        this.type = type;
        this.value = value;
        this.depth = depth;
    }
}
