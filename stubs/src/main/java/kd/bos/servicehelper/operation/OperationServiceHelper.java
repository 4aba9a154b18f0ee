// Stand-in for the host platform: submit moves a bill from status A to B, audit from B to C;
// any other operation, a missing bill or a bill in another status is an error of the result.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Host;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operation, String entity, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        // Only submit and audit work in this stub. The platform runs any operation that the entity
        // defines.
        String from = "submit".equals(operation) ? "A" : "audit".equals(operation) ? "B" : null;
        for (Object pk : pks) {
            DynamicObject bill = Host.ref(entity, Long.parseLong(pk.toString()));
            if (from == null || bill == null || !from.equals(bill.getString("billstatus"))) {
                result.addError(operation + " " + entity + " " + pk + ": "
                        + (from == null ? "unknown operation" : bill == null ? "no such bill" : "status " + bill.getString("billstatus")));
                continue;
            }
            bill.set("billstatus", "submit".equals(operation) ? "B" : "C");
            Host.put(bill);
            result.getSuccessPkIds().add(pk);
        }
        result.setMessage(result.isSuccess() ? "" : operation + " failed");
        return result;
    }
}
