// Stand-in for the host platform: a record type. A declared type (from metadata) knows only its
// fields; an open type takes each field the first time a value is set.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final boolean open;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name, boolean open) {
        this.name = name;
        this.open = open;
    }

    @Override
    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The field of that name; null on an open type that has not seen it. A declared type refuses an unknown name. */
    public DynamicProperty find(String key) {
        IDataEntityProperty p = properties.get(key);
        if (p == null && !open && !"id".equals(key)) {
            throw new IllegalArgumentException(name + " has no field " + key);
        }
        return (DynamicProperty) p;
    }

    public DynamicProperty register(String key, boolean entry) {
        DynamicProperty p = find(key);
        if (p == null) {
            p = entry ? new DynamicCollectionProperty(key, new DynamicObjectType(name + "." + key, open))
                    : new DynamicProperty(key, "id".equals(key) ? "long" : null);
            properties.add(p);
        }
        return p;
    }
}
