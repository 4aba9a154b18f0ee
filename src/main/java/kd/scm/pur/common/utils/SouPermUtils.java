package kd.scm.pur.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.OrgUtil;

public class SouPermUtils {

    /** Whether the signed-in user may view the permission form in the org of the bill. */
    public static boolean hasSouBillViewRightForOrg(long billId, String billEntity, String permEntity) {
        DynamicObject bill = QueryServiceHelper.queryOne(billEntity, "org", new QFilter[] {new QFilter("id", "=", billId)});
        // A missing bill gives false. Otherwise the bill's org must be among the orgs where the
        // user may view.
        return bill != null && OrgUtil.getAllPurViewPermissionOrgs(permEntity).contains(bill.getLong("org"));
    }
}
