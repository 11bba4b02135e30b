package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the matches of a SchemaWalker in document order; a value comes before the values
 * nested in it.
 */
public class SchemaMatches {
    private final List<SchemaMatch> matches = new ArrayList<>();

    void addAll(List<SchemaMatch> found) {
        matches.addAll(found);
    }

    /**
     * This is the live list, so a caller holding it sees the matches of later walks too.
     */
    public List<SchemaMatch> getMatches() {
        return matches;
    }
}
