// Stand-in for the platform's QFilter: a condition (property, compare, value) with and/or nests, evaluated in memory (stubs/, not the real platform).
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.StringJoiner;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.algo.impl.Expression;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.impl.MemoryStore;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The compare type of a filter made by {@link #of}: its property is the expression text. */
    public static final String EXPR = "expr";

    private static final Pattern PATH = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)*");

    static {
        SerializationUtils.register();
    }

    private String property;
    private String cp;
    private Object value;
    private List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = normalCp(cp);
        this.value = value;
    }

    private static String normalCp(String cp) {
        return cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    /** A filter from an expression; each ? takes the next parameter. */
    public static QFilter of(String expr, Object... params) {
        return new QFilter(expr, EXPR, params == null ? new Object[0] : params);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.op, n.filter.copy()));
        }
        return c;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** A new filter tree: the function applied to this condition and to every nested one. */
    public QFilter trans(Function<QFilter, QFilter> fn) {
        QFilter self = fn.apply(new QFilter(property, cp, value));
        if (self == null) {
            return null;
        }
        for (QFilterNest n : nests) {
            QFilter t = n.filter.trans(fn);
            if (t != null) {
                self.nests.add(new QFilterNest(n.op, t));
            }
        }
        return self;
    }

    /** The nested filters in order; with includeChild also the nests of those, each after its parent. */
    public List<QFilterNest> getNests(boolean includeChild) {
        List<QFilterNest> list = new ArrayList<>();
        for (QFilterNest n : nests) {
            list.add(n);
            if (includeChild) {
                list.addAll(n.filter.getNests(true));
            }
        }
        return list;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = normalCp(cp);
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /**
     * Stub-internal: evaluates the filter for one row; propertyValue gives the value of a property
     * path (such as material.number). The nests apply left to right, each to everything before it.
     */
    public boolean test(Function<String, Object> propertyValue) {
        boolean result = testSelf(propertyValue);
        for (QFilterNest n : nests) {
            if (n.isAnd()) {
                result = result && n.filter.test(propertyValue);
            } else {
                result = result || n.filter.test(propertyValue);
            }
        }
        return result;
    }

    private boolean testSelf(Function<String, Object> propertyValue) {
        if (EXPR.equals(cp)) {
            Object[] params = value instanceof Object[] ? (Object[]) value : new Object[] {value};
            return Boolean.TRUE.equals(Expression.parse(property, params).eval(propertyValue));
        }
        Object left = PATH.matcher(property.trim()).matches() ? propertyValue.apply(property.trim())
                : Expression.parse(property).eval(propertyValue);
        Object right = value instanceof MultiBaseDataFilterValue ? ((MultiBaseDataFilterValue) value).getValue() : value;
        switch (cp) {
            case "=":
            case "==":
                return right == null ? isNull(left) : left != null && compare(left, right) == 0;
            case "!=":
            case "<>":
                return right == null ? !isNull(left) : left == null || compare(left, right) != 0;
            case ">":
                return left != null && right != null && compare(left, right) > 0;
            case ">=":
                return left != null && right != null && compare(left, right) >= 0;
            case "<":
                return left != null && right != null && compare(left, right) < 0;
            case "<=":
                return left != null && right != null && compare(left, right) <= 0;
            case "in":
                return in(left, right);
            case "not in":
                return left == null || !in(left, right);
            case "like":
                return left != null && like(left.toString(), String.valueOf(right));
            case "not like":
                return left == null || !like(left.toString(), String.valueOf(right));
            case "is null":
                return isNull(left);
            case "is not null":
                return !isNull(left);
            default:
                throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
    }

    private static boolean isNull(Object v) {
        return v == null || (v instanceof String && ((String) v).trim().isEmpty());
    }

    private static boolean in(Object left, Object values) {
        if (left == null) {
            return false;
        }
        for (Object v : items(values)) {
            if (v != null && compare(left, v) == 0) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> items(Object values) {
        List<Object> list = new ArrayList<>();
        if (values instanceof Collection) {
            list.addAll((Collection<?>) values);
        } else if (values != null && values.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(values); i++) {
                list.add(Array.get(values, i));
            }
        } else if (values != null) {
            list.add(values);
        }
        return list;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            if (ch == '%') {
                re.append(".*");
            } else if (ch == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    /** Stub-internal: compares two values the way the database would (numbers, dates, yes/no, text). */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return MemoryStore.toDate(a).compareTo(MemoryStore.toDate(b));
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return plain(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof MultiBaseDataFilterValue) {
            return plain(((MultiBaseDataFilterValue) v).getValue());
        }
        if (v instanceof String && MemoryStore.isDateText((String) v)) {
            return MemoryStore.toDate(v);
        }
        return v;
    }

    private static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = String.valueOf(v).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (EXPR.equals(cp)) {
            sb.append(property);
        } else {
            sb.append(property).append(' ').append(cp);
            if (!cp.startsWith("is ")) {
                Object v = value instanceof MultiBaseDataFilterValue ? ((MultiBaseDataFilterValue) value).getValue() : value;
                if (v != null && (v instanceof Collection || v.getClass().isArray())) {
                    // a list as the expression language writes it: (1, 2) or ('a', 'b')
                    StringJoiner list = new StringJoiner(", ", "(", ")");
                    for (Object item : items(v)) {
                        list.add(item instanceof String ? "'" + item + "'" : String.valueOf(plain(item)));
                    }
                    sb.append(' ').append(list);
                } else {
                    sb.append(' ').append(v instanceof String ? "'" + v + "'" : String.valueOf(v));
                }
            }
        }
        if (nests.isEmpty()) {
            return sb.toString();
        }
        StringBuilder all = new StringBuilder("(").append(sb).append(')');
        for (QFilterNest n : nests) {
            all.insert(0, '(').append(' ').append(n.op).append(" (").append(n.filter).append("))");
        }
        return all.toString();
    }

    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }

        public String getOp() {
            return op;
        }

        public boolean isAnd() {
            return "AND".equals(op);
        }
    }
}
