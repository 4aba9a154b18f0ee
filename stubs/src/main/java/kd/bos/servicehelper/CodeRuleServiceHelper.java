// Stand-in for the host platform: bill numbers, one running sequence per entity.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;

public class CodeRuleServiceHelper {
    public static String getNumber(String entity, DynamicObject bill, String orgId) {
        return Host.nextNumber(entity);
    }
}
