// Stand-in for the Meveo platform's CustomTableService: native searches and updates on the custom tables.
package org.meveo.service.custom;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.hibernate.query.NativeQuery;
import org.hibernate.transform.AliasToEntityMapResultTransformer;
import org.meveo.admin.util.pagination.PaginationConfiguration;
import org.meveo.service.base.PersistenceService;

public class CustomTableService {

    private final EntityManager entityManager;

    public CustomTableService(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public EntityManager getEntityManager() {
        return entityManager;
    }

    @SuppressWarnings({ "unchecked", "deprecation" })
    public List<Map<String, Object>> list(String tableName, PaginationConfiguration config) {
        StringBuilder sql = new StringBuilder("select * from ").append(tableName).append(" where 1 = 1");
        Map<String, Object> filters = config.getFilters();
        for (Map.Entry<String, Object> filter : filters.entrySet()) {
            boolean isNull = PersistenceService.SEARCH_IS_NULL.equals(filter.getValue());
            sql.append(" and ").append(filter.getKey()).append(isNull ? " is null" : " = :" + filter.getKey());
        }
        NativeQuery<Map<String, Object>> query = entityManager.createNativeQuery(sql.toString()).unwrap(NativeQuery.class);
        filters.forEach((column, value) -> {
            if (!PersistenceService.SEARCH_IS_NULL.equals(value)) {
                query.setParameter(column, value);
            }
        });
        return query.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE).getResultList();
    }

    public void updateValue(String tableName, Long id, String field, Object value) {
        entityManager.createNativeQuery("update " + tableName + " set " + field + " = :value where id = :id")
                .setParameter("value", value).setParameter("id", id).executeUpdate();
    }
}
