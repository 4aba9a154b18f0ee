// Stand-in for the host platform: the in-memory record store (one table per entity), the entity
// and form metadata read from "metadata/<name>.json" on the class path, and the query engine
// that the service helpers hand on to.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Records live in per-entity, insertion-ordered maps keyed by id. ref and put copy, so a stored
 * record changes only through put or save. Entity types are built once from metadata and cached.
 * seed resets the store and bill counters and loads records through fill. save fills in missing
 * ids, a bill number and status "A" before storing. find builds on query, which flattens records
 * to one row per record or per entry row, then filters, projects and sorts them.
 */
public final class Host {
    public static final ObjectMapper JSON = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, DeserializationFeature.USE_LONG_FOR_INTS);
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static Map<String, LinkedHashMap<Long, DynamicObject>> store = new HashMap<>();
    private static final Map<String, Integer> NUMBERS = new HashMap<>();
    /**
     * put raises this counter to the largest stored id, so ids handed out later never collide with
     * seeded ones.
     */
    private static final AtomicLong IDS = new AtomicLong(100000);

    private Host() {
    }

    /** Form or entity metadata shipped by the main code, or null. */
    public static JsonNode meta(String name) {
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json")) {
            return in == null ? null : JSON.readTree(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized MainEntityType type(String name) {
        MainEntityType t = TYPES.get(name);
        if (t == null) {
            JsonNode meta = meta(name);
            t = new MainEntityType(name, meta == null || !meta.has("fields"));
            TYPES.put(name, t);
            if (meta != null && meta.has("fields")) {
                declare(t, meta.get("fields"));
                Iterator<Map.Entry<String, JsonNode>> entries = meta.path("entries").fields();
                while (entries.hasNext()) {
                    Map.Entry<String, JsonNode> e = entries.next();
                    DynamicObjectType item = new DynamicObjectType(name + "." + e.getKey(), false);
                    declare(item, e.getValue());
                    t.getProperties().add(new DynamicCollectionProperty(e.getKey(), item));
                }
            }
        }
        return t;
    }

    private static void declare(DynamicObjectType t, JsonNode fields) {
        t.getProperties().add(new DynamicProperty("id", "long"));
        Iterator<Map.Entry<String, JsonNode>> it = fields.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> f = it.next();
            t.getProperties().add(new DynamicProperty(f.getKey(), f.getValue().asText()));
        }
    }

    public static synchronized LinkedHashMap<Long, DynamicObject> table(String entity) {
        return store.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** A copy of the stored record, or null. */
    public static DynamicObject ref(String entity, long id) {
        DynamicObject o = table(entity).get(id);
        return o == null ? null : o.copy();
    }

    public static synchronized String nextNumber(String entity) {
        int n = NUMBERS.merge(entity, 1, Integer::sum);
        // For example, the third number drawn for "sou_compare" is "SOU_COMPARE-0003".
        return entity.toUpperCase() + "-" + String.format("%04d", n);
    }

    /** Saves a copy; ids, the bill number and the bill status are given to the object itself when empty. */
    public static void save(DynamicObject o) {
        MainEntityType t = (MainEntityType) o.getDataEntityType();
        if (o.getLong("id") == 0) {
            o.set("id", IDS.incrementAndGet());
        }
        for (IDataEntityProperty p : new ArrayList<>(t.getProperties())) {
            if (p instanceof DynamicCollectionProperty) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    if (row.getLong("id") == 0) {
                        row.set("id", IDS.incrementAndGet());
                    }
                }
            }
        }
        if (accepts(t, "billno") && (o.getString("billno") == null || o.getString("billno").isEmpty())) {
            o.set("billno", nextNumber(t.getName()));
        }
        if (accepts(t, "billstatus") && (o.getString("billstatus") == null || o.getString("billstatus").isEmpty())) {
            o.set("billstatus", "A");
        }
        // A record from select has its own trimmed type rather than the cached entity type. Saving
        // it overlays its fields on a copy of the stored record, so fields it did not load
        // survive; a full record replaces the stored one.
        DynamicObject stored = table(t.getName()).get(o.getLong("id"));
        if (stored != null && stored.getDataEntityType() != t) {
            DynamicObject merged = stored.copy();
            overlay(merged, o);
            put(merged);
        } else {
            put(o);
        }
    }

    /** Writes the fields that a partly loaded record holds over the stored one; entry rows meet by id. */
    private static void overlay(DynamicObject into, DynamicObject from) {
        for (IDataEntityProperty p : from.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = into.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : from.getDynamicObjectCollection(p.getName())) {
                    // Rows meet by id; a row whose id is not stored, such as a new row that save
                    // just numbered, is appended.
                    DynamicObject target = rows.stream().filter(r -> r.getLong("id") == row.getLong("id")).findFirst().orElse(null);
                    if (target == null) {
                        target = new DynamicObject(rows.getDynamicObjectType());
                        rows.add(target);
                    }
                    overlay(target, row);
                }
            } else {
                into.set(p.getName(), from.get(p.getName()));
            }
        }
    }

    /**
     * A copy of the record that holds only the listed fields ("field" or "entry.field") and the ids, under a
     * type of just those fields, as the host loads a bill: reading a field that was not listed fails.
     */
    public static DynamicObject select(DynamicObject rec, String fields) {
        MainEntityType sub = new MainEntityType(rec.getDataEntityType().getName(), false);
        DynamicObject out = new DynamicObject(sub);
        out.set("id", rec.getPkValue());
        for (String f : fields.split(",")) {
            String[] path = f.trim().split("\\.", 2);
            if (path.length == 1) {
                if (!sub.getProperties().containsKey(path[0])) {
                    sub.getProperties().add(new DynamicProperty(path[0], null));
                }
                out.set(path[0], rec.get(path[0]));
                continue;
            }
            if (!sub.getProperties().containsKey(path[0])) {
                DynamicObjectType rowType = new DynamicObjectType(sub.getName() + "." + path[0], false);
                sub.getProperties().add(new DynamicCollectionProperty(path[0], rowType));
                for (DynamicObject r : rec.getDynamicObjectCollection(path[0])) {
                    DynamicObject row = new DynamicObject(rowType);
                    row.set("id", r.getPkValue());
                    out.getDynamicObjectCollection(path[0]).add(row);
                }
            }
            DynamicObjectCollection rows = out.getDynamicObjectCollection(path[0]);
            if (!rows.getDynamicObjectType().getProperties().containsKey(path[1])) {
                rows.getDynamicObjectType().getProperties().add(new DynamicProperty(path[1], null));
            }
            for (int i = 0; i < rows.size(); i++) {
                // Entry values are copied by row position, which matches because the output rows
                // were created in the order of the source rows.
                rows.get(i).set(path[1], rec.getDynamicObjectCollection(path[0]).get(i).get(path[1]));
            }
        }
        return out;
    }

    private static boolean accepts(DynamicObjectType t, String field) {
        try {
            t.find(field);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static synchronized void put(DynamicObject o) {
        table(o.getDataEntityType().getName()).put(o.getLong("id"), o.copy());
        IDS.accumulateAndGet(o.getLong("id"), Math::max);
    }

    public static synchronized Map<String, LinkedHashMap<Long, DynamicObject>> snapshot() {
        Map<String, LinkedHashMap<Long, DynamicObject>> s = new HashMap<>();
        store.forEach((k, v) -> s.put(k, new LinkedHashMap<>(v)));
        return s;
    }

    public static synchronized void restore(Map<String, LinkedHashMap<Long, DynamicObject>> s) {
        store = s;
    }

    /** Empties the store and fills it from a JSON resource: {entity: [record, ...]}. A text "@entity/id" is a reference, "now-30d" a date. */
    public static synchronized void seed(String resource) {
        store = new HashMap<>();
        NUMBERS.clear();
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream(resource)) {
            Iterator<Map.Entry<String, JsonNode>> it = JSON.readTree(in).fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                for (JsonNode rec : e.getValue()) {
                    DynamicObject o = new DynamicObject(type(e.getKey()));
                    fill(o, rec);
                    put(o);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fill(DynamicObject o, JsonNode rec) {
        Iterator<Map.Entry<String, JsonNode>> it = rec.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> f = it.next();
            JsonNode v = f.getValue();
            if (v.isArray()) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(f.getKey());
                for (JsonNode r : v) {
                    DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                    fill(row, r);
                    rows.add(row);
                }
            } else if (v.isTextual() && v.asText().startsWith("@")) {
                String[] ref = v.asText().substring(1).split("/");
                // The reference holds a copy of the target record as it stands at that moment, so
                // a referenced entity must appear earlier in the resource, or the field gets null.
                o.set(f.getKey(), ref(ref[0], Long.parseLong(ref[1])));
            } else if (v.isTextual() && v.asText().matches("now(-\\d+d)?")) {
                Calendar c = Calendar.getInstance();
                // "now" gives the current time; "now-30d" strips the non-digits to 30 and moves
                // the date back 30 days, keeping the time of day.
                c.add(Calendar.DATE, v.asText().length() > 3 ? -Integer.parseInt(v.asText().replaceAll("\\D", "")) : 0);
                o.set(f.getKey(), c.getTime());
            } else if (v.isTextual() && v.asText().matches("\\d{4}-\\d{2}-\\d{2}")) {
                o.set(f.getKey(), date(v.asText()));
            } else {
                o.set(f.getKey(), v.isNull() ? null : v.isNumber() ? v.numberValue() : v.isBoolean() ? v.asBoolean() : v.asText());
            }
        }
    }

    private static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The value at a path such as "supplier.id" or "materialentry.material"; "id" of a bare id is that id. */
    public static Object value(DynamicObject o, String path) {
        Object cur = o;
        for (String seg : path.split("\\.")) {
            if (cur instanceof DynamicObject) {
                cur = ((DynamicObject) cur).get(seg);
            } else if (!"id".equals(seg)) {
                return null;
            }
        }
        return cur;
    }

    /** The entry that a path goes into, or null for a header path. */
    private static String entryOf(DynamicObjectType t, Collection<String> paths) {
        for (String p : paths) {
            int dot = p.indexOf('.');
            if (dot > 0 && t.getProperties().get(p.substring(0, dot)) instanceof DynamicCollectionProperty) {
                return p.substring(0, dot);
            }
        }
        return null;
    }

    /** Reads a path on a record, or on one of its entry rows when the path goes into that entry. */
    private static Function<String, Object> resolver(DynamicObject rec, String entry, DynamicObject row) {
        return path -> {
            if (entry != null && path.startsWith(entry + ".")) {
                return value(row, path.substring(entry.length() + 1));
            }
            Object v = value(rec, path);
            // Header references are read as their primary key, so filters on a base data field
            // compare ids.
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        };
    }

    private static List<String> paths(QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    f.paths(paths);
                }
            }
        }
        return paths;
    }

    private static boolean test(QFilter[] filters, Function<String, Object> r) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(r)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Copies of the records that the filters let through (a record passes when one of its entry rows does). */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        Set<Long> ids = new LinkedHashSet<>();
        query(entity, "id", filters, null).forEach(row -> ids.add(row.getLong("id")));
        List<DynamicObject> found = new ArrayList<>();
        ids.forEach(id -> found.add(ref(entity, id)));
        return found;
    }

    /** Flat query rows: one per record, or one per entry row when a field, filter or order path goes into an entry. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        List<String[]> selects = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(entity + ".row", true);
        for (String f : fields.split(",")) {
            String[] pa = f.trim().split("\\s+");
            selects.add(new String[] {pa[0], pa.length > 1 ? pa[1] : pa[0]});
            rowType.register(pa.length > 1 ? pa[1] : pa[0], false);
        }
        List<String[]> orders = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String o : orderBy.split(",")) {
                String[] pa = o.trim().split("\\s+");
                orders.add(new String[] {pa[0], pa.length > 1 ? pa[1] : "asc"});
            }
        }
        List<String> all = paths(filters);
        selects.forEach(s -> all.add(s[0]));
        orders.forEach(o -> all.add(o[0]));
        // The first path that enters an entry splits the rows; for example, the fields
        // "id,materialentry.id entryid" give one row per materialentry row.
        String entry = entryOf(type(entity), all);
        List<Object[]> hits = new ArrayList<>();
        for (DynamicObject rec : new ArrayList<>(table(entity).values())) {
            // Without an entry, each record makes a single pass with a null row.
            List<DynamicObject> rows = entry == null ? Collections.singletonList(null) : rec.getDynamicObjectCollection(entry);
            for (DynamicObject row : rows) {
                Function<String, Object> r = resolver(rec, entry, row);
                if (test(filters, r)) {
                    DynamicObject out = new DynamicObject(rowType);
                    for (String[] s : selects) {
                        Object v = r.apply(s[0]);
                        out.set(s[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                    }
                    // The output row rides in the last slot behind the sort keys; List.sort is
                    // stable, so rows with equal keys keep store order.
                    Object[] keys = new Object[orders.size() + 1];
                    for (int i = 0; i < orders.size(); i++) {
                        keys[i] = r.apply(orders.get(i)[0]);
                    }
                    keys[orders.size()] = out;
                    hits.add(keys);
                }
            }
        }
        hits.sort((a, b) -> {
            for (int i = 0; i < orders.size(); i++) {
                int c = compare(a[i], b[i]);
                if (c != 0) {
                    return "desc".equalsIgnoreCase(orders.get(i)[1]) ? -c : c;
                }
            }
            return 0;
        });
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        hits.forEach(h -> result.add((DynamicObject) h[orders.size()]));
        return result;
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        // Numeric text compares as a number, so "10" orders after "9" rather than before it.
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return v;
    }

    /** Orders two values: numbers by value, dates by time, nulls first, else by text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        // Values of different types fall back to comparing their text.
        return a.toString().compareTo(b.toString());
    }

    /** A value as the view shows it: base data by number (or name), amounts without trailing zeros, dates as days. */
    public static String show(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            for (String k : new String[] {"number", "name"}) {
                if (o.getDataEntityType().getProperties().containsKey(k) && o.get(k) != null) {
                    return o.getString(k);
                }
            }
            return String.valueOf(o.getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        return String.valueOf(v);
    }
}
