// Stand-in for the host platform: records, handed out as copies; when fields are named, only those are loaded.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Host;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        Host.find(entity, filters).forEach(o -> found.add(Host.select(o, fields)));
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = pk == null ? null : Host.ref(type.getName(), Long.parseLong(pk.toString()));
            if (o != null) {
                found.add(o);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        DynamicObject o = Host.ref(entity, Long.parseLong(pk.toString()));
        return o == null ? null : Host.select(o, fields);
    }

    /** References are held whole in the store, so there is nothing more to load. */
    public static void loadRefence(Object[] objects, IDataEntityType type) {
    }
}
