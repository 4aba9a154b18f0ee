// Stand-in for the host platform: saving records to the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Host;

/**
 * Each object goes straight to Host.save; unlike the platform, saveOperate runs no validators or
 * operation plug-ins and reports every object as saved.
 */
public class SaveServiceHelper {
    public static Object[] save(DynamicObjectType type, Object[] objects) {
        for (Object o : objects) {
            Host.save((DynamicObject) o);
        }
        return objects;
    }

    public static DynamicObject[] save(DynamicObject[] objects) {
        save(null, objects);
        return objects;
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject o : objects) {
            Host.save(o);
            result.getSuccessPkIds().add(o.getPkValue());
        }
        return result;
    }
}
