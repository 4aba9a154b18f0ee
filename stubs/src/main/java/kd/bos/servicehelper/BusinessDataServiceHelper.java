package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Host;

// Stand-in for the host platform: whole records, handed out as copies (all fields are loaded).
public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return Host.find(entity, filters).toArray(new DynamicObject[0]);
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
        return Host.ref(entity, Long.parseLong(pk.toString()));
    }

    /** References are held whole in the store, so there is nothing more to load. */
    public static void loadRefence(Object[] objects, IDataEntityType type) {
    }
}
