// Stand-in for the Meveo platform's PaginationConfiguration: the filters of a custom table search.
package org.meveo.admin.util.pagination;

import java.util.Map;

public class PaginationConfiguration {

    private final Map<String, Object> filters;

    public PaginationConfiguration(Map<String, Object> filters) {
        this.filters = filters;
    }

    public Map<String, Object> getFilters() {
        return filters;
    }
}
