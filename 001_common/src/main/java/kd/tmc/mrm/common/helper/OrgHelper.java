/*
 * Narrows the organizations a query may cover to those the current user may view. The starting set
 * is either the selected organizations or the permitted root of an organization view, widened
 * through that view's subordinates, then intersected with the user's authorized organizations.
 */
package kd.tmc.mrm.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

/**
 * 组织权限相关公共方法
 */
public class OrgHelper extends TmcOrgDataHelper {

    /**
     * One permission item is passed to both the root lookup and the authorized-organization
     * lookup, so both check the same right.
     */
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    /**
     * 当前用户有权的组织：按所选组织（有组织视图时含其下级）收窄，未选组织时按组织视图的根组织及其下级收窄。
     * 既无组织视图也无所选组织时返回 null，表示不限制；返回空列表表示没有可用组织。
     */
    public static List<Long> getPermOrgIds(DynamicObject orgView, DynamicObjectCollection orgs, String orgFunc, String appId, String entityNumber) {
        List<Long> selected = new ArrayList<>();
        if (orgs != null) {
            for (DynamicObject row : orgs) {
                // Each row of the multi-select basedata collection holds the chosen organization
                // under fbasedataid.
                selected.add(row.getDynamicObject("fbasedataid").getLong("id"));
            }
        }
        if (orgView == null && selected.isEmpty()) {
            return null;
        }
        long userId = RequestContext.get().getCurrUserId();
        if (selected.isEmpty()) {
            // Only reached with a view present, because the case of no view and no selection has
            // already returned null. That earlier guard keeps orgView.getLong from running on
            // null.
            Long rootOrgId = getPermRootOrgId(userId, appId, entityNumber, PERM_ITEM_VIEW, orgView.getLong("id"));
            if (rootOrgId == null) {
                return new ArrayList<>();
            }
            selected.add(rootOrgId);
        }
        List<Long> scope = new ArrayList<>(selected);
        if (orgView != null) {
            // Subordinates are added only through a view. Without one, the selection itself is the
            // whole scope.
            scope.addAll(getAllSubordinateOrgs(orgView.getLong("id"), selected, true, false));
        }
        List<Long> permOrgIds = getAuthorizedBankOrgId(userId, appId, entityNumber, PERM_ITEM_VIEW);
        // Keeps the scope's order and drops duplicates. For example, a scope of [10, 11, 11, 12]
        // with permitted [11, 12] gives [11, 12].
        return scope.stream().filter(permOrgIds::contains).distinct().collect(Collectors.toList());
    }
}
