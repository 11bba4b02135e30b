package unnamed;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Walks a parsed JSON document (Maps, Lists, Strings, Numbers, Booleans and nulls) against a JSON
 * schema and validates it, using the keywords of drafts 4 to 7: $ref (local "#/..." pointers),
 * type, enum, const, allOf, anyOf, oneOf, not, properties, patternProperties,
 * additionalProperties, required, items, additionalItems, minItems, maxItems, minLength,
 * maxLength, pattern, minimum, maximum, exclusiveMinimum and exclusiveMaximum. Other keywords are
 * ignored.
 * <p>
 * Every value that matches a schema reached through a "$ref" is recorded as a SchemaMatch named
 * after the referenced definition, so a schema that gives each kind of document part its own
 * definition (e.g. "paragraph_body", "container_image") labels every part of the document. Of the
 * branches of an anyOf only the first that matches is recorded, of a oneOf the single one that
 * matches; values checked by a failing branch or by "not" are never recorded.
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
        List<SchemaMatch> found = new ArrayList<>();
        check(schema, document, 0, "#", found);
        matches.addAll(found);
    }

    @SuppressWarnings("unchecked")
    private void check(Object node, Object value, int depth, String path, List<SchemaMatch> found)
            throws InvalidDocumentException {
        if (node instanceof Boolean) {
            if (!(Boolean) node) {
                throw new InvalidDocumentException(path, "no value is allowed here");
            }
            return;
        }
        if (!(node instanceof Map)) {
            throw new InvalidDocumentException(path, "the schema is not an object");
        }
        Map<String, Object> s = (Map<String, Object>) node;

        Object ref = s.get("$ref");
        if (ref instanceof String) {
            // The match is recorded before the values nested in it. As in drafts 4 to 7, the
            // keywords beside a "$ref" are ignored.
            found.add(new SchemaMatch(nameOf((String) ref), value, depth));
            check(resolve((String) ref, path), value, depth, path, found);
            return;
        }

        checkType(s.get("type"), value, path);

        if (s.containsKey("enum") && !contains((List<Object>) s.get("enum"), value)) {
            throw new InvalidDocumentException(path, "the value is not one of " + s.get("enum"));
        }
        if (s.containsKey("const") && !sameValue(s.get("const"), value)) {
            throw new InvalidDocumentException(path, "the value is not " + s.get("const"));
        }

        checkCombinations(s, value, depth, path, found);

        if (value instanceof Map) {
            checkObject(s, (Map<String, Object>) value, depth, path, found);
        } else if (value instanceof List) {
            checkArray(s, (List<Object>) value, depth, path, found);
        } else if (value instanceof String) {
            checkString(s, (String) value, path);
        } else if (value instanceof Number) {
            checkNumber(s, (Number) value, path);
        }
    }

    private void checkType(Object type, Object value, String path) throws InvalidDocumentException {
        if (type == null) {
            return;
        }
        List<?> types = type instanceof List ? (List<?>) type : Collections.singletonList(type);
        for (Object t : types) {
            if (isOfType(String.valueOf(t), value)) {
                return;
            }
        }
        throw new InvalidDocumentException(path, "the value is not of type " + type);
    }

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
                return value instanceof Number && isIntegral((Number) value);
            default:
                return false;
        }
    }

    private static boolean isIntegral(Number number) {
        BigDecimal decimal = new BigDecimal(number.toString());
        return decimal.signum() == 0 || decimal.stripTrailingZeros().scale() <= 0;
    }

    @SuppressWarnings("unchecked")
    private void checkCombinations(Map<String, Object> s, Object value, int depth, String path,
                                   List<SchemaMatch> found) throws InvalidDocumentException {
        if (s.get("allOf") instanceof List) {
            for (Object sub : (List<Object>) s.get("allOf")) {
                check(sub, value, depth, path, found);
            }
        }

        if (s.get("anyOf") instanceof List) {
            boolean matched = false;
            for (Object sub : (List<Object>) s.get("anyOf")) {
                List<SchemaMatch> branch = tryCheck(sub, value, depth, path);
                if (branch != null) {
                    found.addAll(branch);
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                throw new InvalidDocumentException(path, "the value matches none of anyOf");
            }
        }

        if (s.get("oneOf") instanceof List) {
            List<SchemaMatch> matchedBranch = null;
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
            found.addAll(matchedBranch);
        }

        if (s.containsKey("not") && tryCheck(s.get("not"), value, depth, path) != null) {
            throw new InvalidDocumentException(path, "the value matches the schema of not");
        }
    }

    /**
     * Returns the matches of a valid value, or null when the value does not match.
     */
    private List<SchemaMatch> tryCheck(Object node, Object value, int depth, String path) {
        List<SchemaMatch> branch = new ArrayList<>();
        try {
            check(node, value, depth, path, branch);
            return branch;
        } catch (InvalidDocumentException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private void checkObject(Map<String, Object> s, Map<String, Object> object, int depth, String path,
                             List<SchemaMatch> found) throws InvalidDocumentException {
        if (s.get("required") instanceof List) {
            for (Object name : (List<Object>) s.get("required")) {
                if (!object.containsKey(String.valueOf(name))) {
                    throw new InvalidDocumentException(path, "the property " + name + " is missing");
                }
            }
        }

        Map<String, Object> properties = s.get("properties") instanceof Map
                ? (Map<String, Object>) s.get("properties") : null;
        Map<String, Object> patternProperties = s.get("patternProperties") instanceof Map
                ? (Map<String, Object>) s.get("patternProperties") : null;
        Object additionalProperties = s.get("additionalProperties");

        // The properties are walked in the document's order, so the matches keep that order.
        for (Map.Entry<String, Object> entry : object.entrySet()) {
            String key = entry.getKey();
            String childPath = path + "/" + key;
            boolean covered = false;

            if (properties != null && properties.containsKey(key)) {
                check(properties.get(key), entry.getValue(), depth + 1, childPath, found);
                covered = true;
            }
            if (patternProperties != null) {
                for (Map.Entry<String, Object> pattern : patternProperties.entrySet()) {
                    if (Pattern.compile(pattern.getKey()).matcher(key).find()) {
                        check(pattern.getValue(), entry.getValue(), depth + 1, childPath, found);
                        covered = true;
                    }
                }
            }
            if (!covered && additionalProperties != null) {
                check(additionalProperties, entry.getValue(), depth + 1, childPath, found);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void checkArray(Map<String, Object> s, List<Object> array, int depth, String path,
                            List<SchemaMatch> found) throws InvalidDocumentException {
        if (s.get("minItems") instanceof Number && array.size() < ((Number) s.get("minItems")).intValue()) {
            throw new InvalidDocumentException(path, "fewer than " + s.get("minItems") + " items");
        }
        if (s.get("maxItems") instanceof Number && array.size() > ((Number) s.get("maxItems")).intValue()) {
            throw new InvalidDocumentException(path, "more than " + s.get("maxItems") + " items");
        }

        Object items = s.get("items");
        for (int i = 0; i < array.size(); i++) {
            Object itemSchema;
            if (items instanceof List) {
                // A list of schemas checks the items by position; the rest by additionalItems.
                List<Object> tuple = (List<Object>) items;
                itemSchema = i < tuple.size() ? tuple.get(i) : s.get("additionalItems");
            } else {
                itemSchema = items;
            }
            if (itemSchema != null) {
                check(itemSchema, array.get(i), depth + 1, path + "/" + i, found);
            }
        }
    }

    private void checkString(Map<String, Object> s, String string, String path) throws InvalidDocumentException {
        int length = string.codePointCount(0, string.length());
        if (s.get("minLength") instanceof Number && length < ((Number) s.get("minLength")).intValue()) {
            throw new InvalidDocumentException(path, "shorter than " + s.get("minLength"));
        }
        if (s.get("maxLength") instanceof Number && length > ((Number) s.get("maxLength")).intValue()) {
            throw new InvalidDocumentException(path, "longer than " + s.get("maxLength"));
        }
        if (s.get("pattern") instanceof String && !Pattern.compile((String) s.get("pattern")).matcher(string).find()) {
            throw new InvalidDocumentException(path, "does not match " + s.get("pattern"));
        }
    }

    private void checkNumber(Map<String, Object> s, Number number, String path) throws InvalidDocumentException {
        BigDecimal value = new BigDecimal(number.toString());
        Object minimum = s.get("minimum");
        Object maximum = s.get("maximum");
        Object exclusiveMinimum = s.get("exclusiveMinimum");
        Object exclusiveMaximum = s.get("exclusiveMaximum");

        // Draft 4 writes exclusiveMinimum/Maximum as booleans that modify minimum/maximum, later
        // drafts as limits of their own.
        if (minimum instanceof Number) {
            int c = value.compareTo(new BigDecimal(minimum.toString()));
            if (c < 0 || (c == 0 && Boolean.TRUE.equals(exclusiveMinimum))) {
                throw new InvalidDocumentException(path, "below the minimum " + minimum);
            }
        }
        if (maximum instanceof Number) {
            int c = value.compareTo(new BigDecimal(maximum.toString()));
            if (c > 0 || (c == 0 && Boolean.TRUE.equals(exclusiveMaximum))) {
                throw new InvalidDocumentException(path, "above the maximum " + maximum);
            }
        }
        if (exclusiveMinimum instanceof Number && value.compareTo(new BigDecimal(exclusiveMinimum.toString())) <= 0) {
            throw new InvalidDocumentException(path, "not above " + exclusiveMinimum);
        }
        if (exclusiveMaximum instanceof Number && value.compareTo(new BigDecimal(exclusiveMaximum.toString())) >= 0) {
            throw new InvalidDocumentException(path, "not below " + exclusiveMaximum);
        }
    }

    private static boolean contains(List<Object> values, Object value) {
        for (Object candidate : values) {
            if (sameValue(candidate, value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * JSON equality, where numbers are equal by value, so 1 equals 1.0.
     */
    private static boolean sameValue(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return Objects.equals(a, b);
    }

    /**
     * Resolves a reference within this schema: "#" is the whole schema, "#/a/b" a JSON pointer.
     */
    @SuppressWarnings("unchecked")
    private Object resolve(String ref, String path) throws InvalidDocumentException {
        if (!ref.startsWith("#") || (ref.length() > 1 && ref.charAt(1) != '/')) {
            throw new InvalidDocumentException(path, "unsupported reference " + ref);
        }

        Object node = schema;
        if (ref.length() > 1) {
            for (String token : ref.substring(2).split("/", -1)) {
                String key = unescape(token);
                if (node instanceof Map) {
                    node = ((Map<String, Object>) node).get(key);
                } else if (node instanceof List && key.matches("\\d+") && Integer.parseInt(key) < ((List<Object>) node).size()) {
                    node = ((List<Object>) node).get(Integer.parseInt(key));
                } else {
                    node = null;
                }
                if (node == null) {
                    throw new InvalidDocumentException(path, "unresolvable reference " + ref);
                }
            }
        }
        return node;
    }

    private static String nameOf(String ref) {
        return unescape(ref.substring(ref.lastIndexOf('/') + 1));
    }

    private static String unescape(String token) {
        return token.replace("~1", "/").replace("~0", "~");
    }
}
