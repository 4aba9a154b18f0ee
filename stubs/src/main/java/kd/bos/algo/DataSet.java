// Stand-in for the host platform: the rows of a query, to iterate, copy, order and group.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Host;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final DynamicObjectCollection rows;

    public DataSet(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    public DynamicObjectCollection rows() {
        return rows;
    }

    /**
     * Each call walks a fresh list of the rows, so this stub's set can be iterated repeatedly,
     * unlike the platform's, which iterates only once.
     */
    @Override
    public Iterator<Row> iterator() {
        List<Row> list = new ArrayList<>();
        rows.forEach(r -> list.add(new Row(r)));
        return list.iterator();
    }

    public DataSet copy() {
        DynamicObjectCollection c = new DynamicObjectCollection(rows.getDynamicObjectType());
        rows.forEach(r -> c.add(r.copy()));
        return new DataSet(c);
    }

    /** Ordered by the fields, each "field" or "field desc". */
    public DataSet orderBy(String[] fields) {
        DataSet c = copy();
        c.rows.sort((a, b) -> {
            for (String f : fields) {
                String[] pa = f.trim().split("\\s+");
                int r = Host.compare(a.get(pa[0]), b.get(pa[0]));
                if (r != 0) {
                    return pa.length > 1 && "desc".equalsIgnoreCase(pa[1]) ? -r : r;
                }
            }
            return 0;
        });
        return c;
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    @Override
    public void close() {
    }
}
