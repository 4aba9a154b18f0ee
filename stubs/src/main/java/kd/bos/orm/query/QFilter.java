// Stand-in for the host platform: a condition on a field path (=, in, >, >=, <, <=), with "and" chains.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.stub.Host;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    /** The field paths this filter reads. */
    public void paths(List<String> into) {
        into.add(property);
        ands.forEach(f -> f.paths(into));
    }

    /** Whether a record (read through the resolver) passes this filter and its chain. */
    public boolean test(Function<String, Object> resolver) {
        Object v = resolver.apply(property);
        boolean ok;
        switch (cp) {
            case "=":
                ok = Host.compare(v, value) == 0 && (v == null) == (value == null);
                break;
            case "in":
                ok = values().stream().anyMatch(x -> x != null && v != null && Host.compare(v, x) == 0);
                break;
            case ">":
                ok = v != null && Host.compare(v, value) > 0;
                break;
            case ">=":
                ok = v != null && Host.compare(v, value) >= 0;
                break;
            case "<":
                ok = v != null && Host.compare(v, value) < 0;
                break;
            case "<=":
                ok = v != null && Host.compare(v, value) <= 0;
                break;
            default:
                // Compare types other than =, in, >, >=, < and <= are accepted by the constructor
                // but throw here on test, unlike the platform's QFilter, which also supports
                // others such as != and like.
                throw new IllegalArgumentException("compare type " + cp);
        }
        return ok && ands.stream().allMatch(f -> f.test(resolver));
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value != null && value.getClass().isArray()) {
            Object[] items = new Object[Array.getLength(value)];
            for (int i = 0; i < items.length; i++) {
                items[i] = Array.get(value, i);
            }
            return Arrays.asList(items);
        }
        return Arrays.asList(value);
    }
}
