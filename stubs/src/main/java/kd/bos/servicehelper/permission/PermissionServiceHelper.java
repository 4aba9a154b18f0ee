// Stand-in for the host platform's permission service (sign-in's side): answers from "perm_userperm"
// records (user, org, form), one per org where a user may view a form.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    public static List<Long> getAllPermOrgs(long userId, String formId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userperm", "org",
                new QFilter[] {new QFilter("user", "=", userId).and("form", "=", formId)})) {
            orgs.add(row.getLong("org"));
        }
        return orgs;
    }
}
