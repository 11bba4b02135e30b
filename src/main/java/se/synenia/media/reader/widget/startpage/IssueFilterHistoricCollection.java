/*
 * Wraps the filter maps of a list of IssueFilters under the single key "historic_collection",
 * keeping list order. It returns null rather than an empty map when there are no filters.
 */
package se.synenia.media.reader.widget.startpage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IssueFilterHistoricCollection {
    private List<IssueFilter> filters;

    public IssueFilterHistoricCollection(List<IssueFilter> filters) {
        this.filters = filters;
    }

    public Map<String, List<Map<String, Object>>> filterMap() {
        if (filters == null || filters.isEmpty()) return null;

        Map<String, List<Map<String, Object>>> map = new HashMap<>();
        map.put("historic_collection", new ArrayList<>());

        for (IssueFilter filter : filters) {
            map.get("historic_collection").add(filter.filterMap());
        }

        return map;
    }
}
