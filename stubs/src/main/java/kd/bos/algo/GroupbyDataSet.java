// Stand-in for the host platform: a grouping of a data set with min and sum per group.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Host;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final Map<String, Boolean> aggregates = new LinkedHashMap<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet min(String field) {
        aggregates.put(field, true);
        return this;
    }

    public GroupbyDataSet sum(String field) {
        aggregates.put(field, false);
        return this;
    }

    /** One row per group, in the order the groups first appear: the key fields, then each aggregate. */
    public DataSet finish() {
        DynamicObjectType type = new DynamicObjectType("group", true);
        Map<List<Object>, DynamicObject> groups = new LinkedHashMap<>();
        for (DynamicObject row : source.rows()) {
            List<Object> key = new ArrayList<>();
            for (String k : keys) {
                key.add(row.get(k));
            }
            DynamicObject g = groups.get(key);
            if (g == null) {
                g = new DynamicObject(type);
                for (String k : keys) {
                    g.set(k, row.get(k));
                }
                groups.put(key, g);
            }
            for (Map.Entry<String, Boolean> a : aggregates.entrySet()) {
                Object v = row.get(a.getKey());
                Object cur = g.get(a.getKey());
                if (a.getValue()) {
                    if (v != null && (cur == null || Host.compare(v, cur) < 0)) {
                        g.set(a.getKey(), v);
                    }
                } else {
                    g.set(a.getKey(), (cur == null ? BigDecimal.ZERO : (BigDecimal) cur).add(row.getBigDecimal(a.getKey())));
                }
            }
        }
        DynamicObjectCollection out = new DynamicObjectCollection(type);
        out.addAll(groups.values());
        return new DataSet(out);
    }
}
