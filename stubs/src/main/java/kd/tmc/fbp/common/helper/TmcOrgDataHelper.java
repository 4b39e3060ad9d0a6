// Stand-in for the shared framework's org helpers: every org and bankroll org view in the store is permitted; subordinates follow bos_org's parent field.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;

public class TmcOrgDataHelper {
    public static DataSet getAuthorizedBankOrgViewDataSet(long userId) {
        return QueryServiceHelper.queryDataSet("TmcOrgDataHelper", "bos_org_viewschema", "id",
                new QFilter("treetype", "=", OrgViewTypeEnum.IS_BANKROLL.getViewType()).toArray(), null);
    }

    /** The top org (one without a parent), or null when there is none. */
    public static Long getPermRootOrgId(long userId, String appId, String entity, String permItem, Long orgViewId) {
        DynamicObject root = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{QFilter.isNull("parent")});
        return root == null ? null : root.getLong("id");
    }

    /** Every org below the given ones, without them. */
    public static List<Long> getAllSubordinateOrgs(Long orgViewId, List<Long> orgIds, boolean includeChildren, boolean includeSelf) {
        List<Long> result = new ArrayList<>();
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter("parent", "in", level).toArray())) {
                if (!result.contains(org.getLong("id"))) {
                    result.add(org.getLong("id"));
                    next.add(org.getLong("id"));
                }
            }
            level = next;
        }
        return result;
    }

    public static List<Long> getAuthorizedBankOrgId(long userId, String appId, String entity, String permItem) {
        List<Long> ids = new ArrayList<>();
        QueryServiceHelper.query("bos_org", "id", null).forEach(o -> ids.add(o.getLong("id")));
        return ids;
    }
}
