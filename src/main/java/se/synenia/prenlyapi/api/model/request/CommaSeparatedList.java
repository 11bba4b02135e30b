package se.synenia.prenlyapi.api.model.request;

import java.util.List;

/**
 * A list sent as one query value: toString joins the items' own toString with commas, e.g.
 * [1, 2, 3] gives "1,2,3".
 */
public class CommaSeparatedList<T> {

    private final List<T> items;

    public CommaSeparatedList(List<T> items) {
        // The list is kept, not copied, so later changes to it show in toString.
        this.items = items;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        // An empty list gives an empty string, and a null item appears as "null".
        for (T item : items) {
            if (!first) {
                builder.append(',');
            }
            builder.append(item);
            first = false;
        }
        return builder.toString();
    }
}
