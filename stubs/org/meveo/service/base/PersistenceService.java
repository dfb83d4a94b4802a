// Stand-in for the Meveo platform's PersistenceService: only the filter value that means "this column is null".
package org.meveo.service.base;

public class PersistenceService {

    public static final String SEARCH_IS_NULL = "IS_NULL";
}
