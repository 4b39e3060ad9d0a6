// Stand-in for the host platform's list data provider: queries the list's entity under the list's filters.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private String entity;
    private String fields;
    private QFilter[] filters;

    void setQuery(String entity, String fields, QFilter[] filters) {
        this.entity = entity;
        this.fields = fields;
        this.filters = filters;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = QueryServiceHelper.query(entity, fields, filters);
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        // Fetches every matching row and slices the page in memory, unlike the platform's
        // provider, which pages in the query itself.
        for (int i = start; i < all.size() && i < (long) start + limit; i++) {
            page.add(all.get(i));
        }
        return page;
    }
}
