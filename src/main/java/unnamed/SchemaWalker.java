package unnamed;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Walks a parsed JSON document (Maps, Lists, Strings, Numbers, Booleans and nulls) against a JSON
 * schema and validates it, using the keywords the document schema uses: $ref (local "#/..."
 * pointers), type (one type), enum, oneOf, properties, required and items (one schema for every
 * item). Other keywords are ignored.
 * <p>
 * Every value that matches a schema reached through a "$ref" is recorded as a SchemaMatch named
 * after the referenced definition, so a schema that gives each kind of document part its own
 * definition (e.g. "paragraph_body", "container_image") labels every part of the document. Of the
 * branches of a oneOf the single one that matches is recorded; values checked by a failing branch
 * are never recorded.
 */
public class SchemaWalker {

    /**
     * The document does not match the schema, or the schema has a reference that cannot be
     * resolved.
     */
    public static class InvalidDocumentException extends Exception {
        public InvalidDocumentException(String path, String message) {
            super(path + ": " + message);
        }
    }

    private final Map<String, Object> schema;
    private final SchemaMatches matches;

    public SchemaWalker(Map<String, Object> schema, SchemaMatches matches) {
        this.schema = schema;
        this.matches = matches;
    }

    /**
     * Validates the document. Its matches are added to the collector only when the whole document
     * is valid.
     */
    public void walk(Object document) throws InvalidDocumentException {
        // Matches are gathered in a local list first, so a walk that throws adds nothing to the
        // collector.
        List<SchemaMatch> found = new ArrayList<>();
        check(schema, document, 0, "#", found);
        matches.addAll(found);
    }

    @SuppressWarnings("unchecked")
    private void check(Object node, Object value, int depth, String path, List<SchemaMatch> found)
            throws InvalidDocumentException {
        if (!(node instanceof Map)) {
            throw new InvalidDocumentException(path, "the schema is not an object");
        }
        Map<String, Object> s = (Map<String, Object>) node;

        Object ref = s.get("$ref");
        if (ref instanceof String) {
            // The match is recorded before the values nested in it. As in drafts 4 to 7, the
            // keywords beside a "$ref" are ignored.
            found.add(new SchemaMatch(nameOf((String) ref), value, depth));
            // The resolved schema checks the same value at the same depth and path: a $ref neither
            // nests the value nor adds a path segment.
            check(resolve((String) ref, path), value, depth, path, found);
            return;
        }

        // Only one type name is understood: any other value, such as a list of names, matches no
        // case of isOfType and fails.
        if (s.containsKey("type") && !isOfType(String.valueOf(s.get("type")), value)) {
            throw new InvalidDocumentException(path, "the value is not of type " + s.get("type"));
        }
        // contains compares with equals, so a number must have the same boxed class as the enum
        // entry: Integer 1 is not equal to Long 1.
        if (s.containsKey("enum") && !((List<Object>) s.get("enum")).contains(value)) {
            throw new InvalidDocumentException(path, "the value is not one of " + s.get("enum"));
        }

        if (s.get("oneOf") instanceof List) {
            List<SchemaMatch> matchedBranch = null;
            // Every branch is tried, even after one has matched, so that a value matching two
            // branches is rejected; 0 or 2 or more matches throw.
            int count = 0;
            for (Object sub : (List<Object>) s.get("oneOf")) {
                List<SchemaMatch> branch = tryCheck(sub, value, depth, path);
                if (branch != null) {
                    matchedBranch = branch;
                    count++;
                }
            }
            if (count != 1) {
                throw new InvalidDocumentException(path, "the value matches " + count + " of oneOf");
            }
            // matchedBranch is not null here, since count is 1.
            found.addAll(matchedBranch);
        }

        // The properties and items of this schema still apply beside a matched oneOf branch.
        if (value instanceof Map) {
            checkObject(s, (Map<String, Object>) value, depth, path, found);
        } else if (value instanceof List && s.get("items") != null) {
            List<Object> array = (List<Object>) value;
            for (int i = 0; i < array.size(); i++) {
                // Item 3 of the root array has the path "#/3" and depth 1.
                check(s.get("items"), array.get(i), depth + 1, path + "/" + i, found);
            }
        }
    }

    /**
     * An unknown type name matches no value.
     */
    private static boolean isOfType(String type, Object value) {
        switch (type) {
            case "object":
                return value instanceof Map;
            case "array":
                return value instanceof List;
            case "string":
                return value instanceof String;
            case "boolean":
                return value instanceof Boolean;
            case "null":
                return value == null;
            case "number":
                return value instanceof Number;
            case "integer":
                // As in draft 4, a number written with a fraction (1.0) is no integer.
                return value instanceof Integer || value instanceof Long || value instanceof BigInteger;
            default:
                return false;
        }
    }

    /**
     * Returns the matches of a valid value, or null when the value does not match.
     */
    private List<SchemaMatch> tryCheck(Object node, Object value, int depth, String path) {
        // Each attempt gets its own list, so the matches of a failing branch never reach the
        // caller's list.
        List<SchemaMatch> branch = new ArrayList<>();
        try {
            check(node, value, depth, path, branch);
            return branch;
        } catch (InvalidDocumentException e) {
            // The reason is dropped: a branch with an unresolvable $ref counts as not matching
            // rather than as an error.
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private void checkObject(Map<String, Object> s, Map<String, Object> object, int depth, String path,
                             List<SchemaMatch> found) throws InvalidDocumentException {
        // Required names are checked before any property, and a name can be required without
        // having a schema in "properties".
        if (s.get("required") instanceof List) {
            for (Object name : (List<Object>) s.get("required")) {
                if (!object.containsKey(String.valueOf(name))) {
                    throw new InvalidDocumentException(path, "the property " + name + " is missing");
                }
            }
        }

        Map<String, Object> properties = s.get("properties") instanceof Map
                ? (Map<String, Object>) s.get("properties") : null;
        // The properties are walked in the document's order, so the matches keep that order.
        for (Map.Entry<String, Object> entry : object.entrySet()) {
            // Properties with no schema in "properties" are skipped: they are neither checked nor
            // recorded.
            if (properties != null && properties.containsKey(entry.getKey())) {
                // Property "title" of the root has the path "#/title" and depth 1.
                check(properties.get(entry.getKey()), entry.getValue(), depth + 1, path + "/" + entry.getKey(), found);
            }
        }
    }

    /**
     * Resolves a reference within this schema: "#" is the whole schema, "#/a/b" its member b of a.
     */
    @SuppressWarnings("unchecked")
    private Object resolve(String ref, String path) throws InvalidDocumentException {
        // Only "#" and "#/..." pass; "other.json#/a" or "#a" are rejected.
        if (!ref.startsWith("#") || (ref.length() > 1 && ref.charAt(1) != '/')) {
            throw new InvalidDocumentException(path, "unsupported reference " + ref);
        }

        Object node = schema;
        if (ref.length() > 1) {
            // The limit -1 keeps trailing empty tokens, so "#/definitions/" looks up the key ""
            // and fails rather than resolving to "definitions".
            for (String token : ref.substring(2).split("/", -1)) {
                // A step into a non-object, a missing key or a key whose value is JSON null all
                // stop the lookup as unresolvable.
                node = node instanceof Map ? ((Map<String, Object>) node).get(token) : null;
                if (node == null) {
                    throw new InvalidDocumentException(path, "unresolvable reference " + ref);
                }
            }
        }
        return node;
    }

    private static String nameOf(String ref) {
        // "#/definitions/paragraph_body" gives "paragraph_body"; "#" has no '/', so lastIndexOf
        // gives -1 and the name is "#" itself.
        return ref.substring(ref.lastIndexOf('/') + 1);
    }
}
