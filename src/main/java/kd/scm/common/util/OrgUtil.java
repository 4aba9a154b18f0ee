package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgUtil {

    /** The orgs of the target type that relation records ("bos_org_relation") link to the org of the source type. */
    public static List<Long> getToOrg(String fromType, String toType, Long orgId) {
        List<Long> orgs = new ArrayList<>();
        // All three conditions must match. Direction matters: swapping fromType and toType selects
        // other relations.
        QFilter filter = new QFilter("fromtype", "=", fromType).and("totype", "=", toType).and("fromorg", "=", orgId);
        for (DynamicObject row : QueryServiceHelper.query("bos_org_relation", "toorg", new QFilter[] {filter})) {
            orgs.add(row.getLong("toorg"));
        }
        return orgs;
    }

    /** The orgs where the signed-in user may view the form. */
    public static List<Long> getAllPurViewPermissionOrgs(String formId) {
        // The context's user id is text; a non-numeric id throws NumberFormatException.
        return PermissionServiceHelper.getAllPermOrgs(Long.parseLong(RequestContext.get().getUserId()), formId);
    }
}
