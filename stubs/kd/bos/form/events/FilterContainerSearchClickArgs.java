// Stand-in of the kd.bos platform: a search in a list's filter container.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {
    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(Object source, Map<String, List<Map<String, List<Object>>>> filterValues) {
        super(source);
        this.searchClickEvent = new SearchClickEvent(source, filterValues);
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    /** The filter values of the search, by group ("customfilter": FieldName / Value lists). */
    public static class SearchClickEvent extends EventObject {
        private final Map<String, List<Map<String, List<Object>>>> filterValues;

        public SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues) {
            super(source);
            this.filterValues = filterValues;
        }

        public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
            return filterValues;
        }
    }
}
