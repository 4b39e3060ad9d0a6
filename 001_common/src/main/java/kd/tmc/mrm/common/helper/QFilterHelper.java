/*
 * Turns a filter condition saved as JSON into a QFilter on a given entity, resolving the
 * condition's fields against that entity's metadata.
 */
package kd.tmc.mrm.common.helper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 过滤条件相关公共方法
 */
public class QFilterHelper {

    /**
     * 将保存的过滤条件（FilterCondition 的 JSON）转换为指定实体上的 QFilter；没有条件时返回 null。
     */
    public static QFilter getFilter(String entityNumber, String filterStr) {
        if (EmptyUtil.isEmpty(filterStr)) {
            return null;
        }
        // The saved condition is rebuilt as a FilterCondition. FilterBuilder then binds it to the
        // entity type, and buildFilter runs before getQFilter so the filter exists when it is
        // read.
        FilterCondition condition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), condition, true);
        filterBuilder.buildFilter(true);
        return filterBuilder.getQFilter();
    }
}
