// Stand-in for the platform's expression language over field names, used by the row engine and the ORM stand-in (stubs/, not the real platform).
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;

/**
 * One expression, optionally followed by {@code as alias}: literals ({@code 12}, {@code 0L}, {@code 1.5},
 * {@code 'text'}, {@code null}, {@code true}, {@code false}, {@code ?} parameters), field names (dotted names are
 * single names), {@code + - * / %}, {@code = == != <> < > <= >=}, {@code and or not}, {@code is [not] null},
 * {@code [not] in (...)}, {@code [not] like}, {@code case [x] when ... then ... else ... end}, {@code concat(...)}
 * and parentheses. {@code x = null} and {@code x != null} mean {@code is null} and {@code is not null}.
 */
public class Expression {

    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("and", "or", "not", "is", "null", "in",
            "like", "case", "when", "then", "else", "end", "true", "false", "as"));

    private final String text;
    private final Node root;
    private final String alias;

    private Expression(String text, Node root, String alias) {
        this.text = text;
        this.root = root;
        this.alias = alias;
    }

    public static Expression parse(String text) {
        return parse(text, new Object[0]);
    }

    /** Parses with values for the {@code ?} placeholders, in order. */
    public static Expression parse(String text, Object... params) {
        Parser p = new Parser(text, params);
        Node root = p.parseExpr();
        String alias = null;
        String exprText = text.trim();
        Token end = p.peek();
        if (p.isWord("as")) {
            p.pos++;
            alias = p.expectIdent();
        } else if (end != null && end.kind == Tok.IDENT && !KEYWORDS.contains(end.lower())) {
            alias = p.expectIdent();
        }
        if (p.peek() != null) {
            throw new IllegalArgumentException("Unexpected '" + p.peek().text + "' in expression: " + text);
        }
        if (alias != null) {
            exprText = text.substring(0, end.start).trim();
        }
        return new Expression(exprText, root, alias);
    }

    /** Splits a comma-separated list at the commas outside parentheses and quotes; parts are trimmed, empty ones dropped. */
    public static List<String> splitList(String commaSeparated) {
        List<String> parts = new ArrayList<>();
        if (commaSeparated == null) {
            return parts;
        }
        int depth = 0;
        boolean quoted = false;
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < commaSeparated.length(); i++) {
            char c = commaSeparated.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                addPart(parts, cur);
                cur.setLength(0);
                continue;
            }
            cur.append(c);
        }
        addPart(parts, cur);
        return parts;
    }

    private static void addPart(List<String> parts, StringBuilder cur) {
        String s = cur.toString().trim();
        if (!s.isEmpty()) {
            parts.add(s);
        }
    }

    /** The alias; for a bare field name the name itself; else the expression text. */
    public String getAlias() {
        if (alias != null) {
            return alias;
        }
        if (root instanceof FieldNode) {
            return ((FieldNode) root).name;
        }
        return text;
    }

    /** The field name when the expression is a bare field, else null. */
    public String getFieldName() {
        return root instanceof FieldNode ? ((FieldNode) root).name : null;
    }

    public Set<String> getFieldNames() {
        Set<String> names = new LinkedHashSet<>();
        root.fields(names);
        return names;
    }

    public Object eval(Function<String, Object> fieldValues) {
        return root.eval(fieldValues);
    }

    /** The expression as a condition: true only when it evaluates to a true value. */
    public boolean test(Function<String, Object> fieldValues) {
        return truth(root.eval(fieldValues));
    }

    /** The type of the result given the types of the fields (UnknownType when it cannot be told). */
    public DataType getDataType(Function<String, DataType> fieldTypes) {
        return root.type(fieldTypes);
    }

    @Override
    public String toString() {
        return alias == null ? text : text + " as " + alias;
    }

    // ---------------------------------------------------------------- value helpers

    public static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        if (v instanceof String) {
            return "true".equalsIgnoreCase(((String) v).trim()) || "1".equals(((String) v).trim());
        }
        return false;
    }

    static BigDecimal toDecimal(Object v) {
        if (v instanceof Number || v instanceof String) {
            Object d = DataType.BigDecimalType.convert(v);
            return d instanceof BigDecimal ? (BigDecimal) d : null;
        }
        return null;
    }

    /**
     * Compares two non-null values: numbers numerically (a string that parses as a number too), dates as dates (a
     * string in date form too), booleans as booleans, else as strings.
     */
    public static int compare(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toDecimal(a);
            BigDecimal y = toDecimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date || b instanceof Date) {
            Object x = DataType.DateType.convert(a);
            Object y = DataType.DateType.convert(b);
            if (x instanceof Date && y instanceof Date) {
                return Long.compare(((Date) x).getTime(), ((Date) y).getTime());
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Object x = DataType.BooleanType.convert(a);
            Object y = DataType.BooleanType.convert(b);
            if (x instanceof Boolean && y instanceof Boolean) {
                return ((Boolean) x).compareTo((Boolean) y);
            }
        }
        return String.valueOf(DataType.StringType.convert(a)).compareTo(String.valueOf(DataType.StringType.convert(b)));
    }

    /** Compares with nulls first. */
    public static int compareNullsFirst(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return compare(a, b);
    }

    /**
     * A key for grouping and joining: numbers of any class with the same value give the same key, dates by time.
     * With numericStrings a string that parses as a number gives that number's key.
     */
    public static Object key(Object v, boolean numericStrings) {
        if (v instanceof Number || (numericStrings && v instanceof String && toDecimal(v) != null)) {
            BigDecimal d = toDecimal(v);
            if (d != null) {
                return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
            }
        }
        if (v instanceof Date) {
            return "\u0000D" + ((Date) v).getTime();
        }
        return v;
    }

    // ---------------------------------------------------------------- tokens

    private enum Tok { NUM, STR, IDENT, OP, PARAM }

    private static final class Token {
        final Tok kind;
        final String text;
        final Object value;
        int start;

        Token(Tok kind, String text, Object value) {
            this.kind = kind;
            this.text = text;
            this.value = value;
        }

        String lower() {
            return text.toLowerCase();
        }
    }

    private static List<Token> tokenize(String s) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            int count = tokens.size();
            int tokenStart = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                int st = i;
                while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                String num = s.substring(st, i);
                Object value;
                if (i < n && (s.charAt(i) == 'L' || s.charAt(i) == 'l')) {
                    i++;
                    value = Long.valueOf(num);
                } else if (num.contains(".")) {
                    value = new BigDecimal(num);
                } else {
                    BigDecimal d = new BigDecimal(num);
                    if (d.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0) {
                        value = d.intValue();
                    } else if (d.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0) {
                        value = d.longValue();
                    } else {
                        value = d;
                    }
                }
                tokens.add(new Token(Tok.NUM, num, value));
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) {
                        throw new IllegalArgumentException("Unclosed string in expression: " + s);
                    }
                    char d = s.charAt(i);
                    if (d == '\'') {
                        if (i + 1 < n && s.charAt(i + 1) == '\'') {
                            sb.append('\'');
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    sb.append(d);
                    i++;
                }
                tokens.add(new Token(Tok.STR, sb.toString(), sb.toString()));
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int st = i;
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.'
                        || s.charAt(i) == '$')) {
                    i++;
                }
                tokens.add(new Token(Tok.IDENT, s.substring(st, i), null));
            } else if (c == '?') {
                tokens.add(new Token(Tok.PARAM, "?", null));
                i++;
            } else {
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                if (two.equals("==") || two.equals("!=") || two.equals("<>") || two.equals("<=") || two.equals(">=")) {
                    tokens.add(new Token(Tok.OP, two, null));
                    i += 2;
                } else if ("()+-*/%=<>,".indexOf(c) >= 0) {
                    tokens.add(new Token(Tok.OP, String.valueOf(c), null));
                    i++;
                } else {
                    throw new IllegalArgumentException("Unexpected character '" + c + "' in expression: " + s);
                }
            }
            if (tokens.size() > count) {
                tokens.get(count).start = tokenStart;
            }
        }
        return tokens;
    }

    // ---------------------------------------------------------------- parser

    private static final class Parser {
        final String text;
        final List<Token> tokens;
        final Object[] params;
        int pos;
        int paramIndex;

        Parser(String text, Object[] params) {
            this.text = text;
            this.tokens = tokenize(text);
            this.params = params == null ? new Object[0] : params;
        }

        Token peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        boolean isWord(String w) {
            Token t = peek();
            return t != null && t.kind == Tok.IDENT && t.lower().equals(w);
        }

        boolean isOp(String op) {
            Token t = peek();
            return t != null && t.kind == Tok.OP && t.text.equals(op);
        }

        void expectWord(String w) {
            if (!isWord(w)) {
                throw error("'" + w + "' expected");
            }
            pos++;
        }

        void expectOp(String op) {
            if (!isOp(op)) {
                throw error("'" + op + "' expected");
            }
            pos++;
        }

        String expectIdent() {
            Token t = peek();
            if (t == null || t.kind != Tok.IDENT) {
                throw error("name expected");
            }
            pos++;
            return t.text;
        }

        IllegalArgumentException error(String msg) {
            Token t = peek();
            return new IllegalArgumentException(msg + (t == null ? " at end" : " at '" + t.text + "'")
                    + " in expression: " + text);
        }

        Node parseExpr() {
            Node left = parseAnd();
            while (isWord("or")) {
                pos++;
                left = new LogicNode(false, left, parseAnd());
            }
            return left;
        }

        Node parseAnd() {
            Node left = parseNot();
            while (isWord("and")) {
                pos++;
                left = new LogicNode(true, left, parseNot());
            }
            return left;
        }

        Node parseNot() {
            if (isWord("not")) {
                pos++;
                return new NotNode(parseNot());
            }
            return parseComparison();
        }

        Node parseComparison() {
            Node left = parseAdd();
            Token t = peek();
            if (t == null) {
                return left;
            }
            if (t.kind == Tok.OP && Arrays.asList("=", "==", "!=", "<>", "<", ">", "<=", ">=").contains(t.text)) {
                pos++;
                Node right = parseAdd();
                String op = t.text.equals("==") ? "=" : t.text.equals("<>") ? "!=" : t.text;
                if (right instanceof LiteralNode && ((LiteralNode) right).value == null && (op.equals("=") || op.equals("!="))) {
                    return new IsNullNode(left, op.equals("!="));
                }
                return new CompareNode(op, left, right);
            }
            if (isWord("is")) {
                pos++;
                boolean not = false;
                if (isWord("not")) {
                    pos++;
                    not = true;
                }
                expectWord("null");
                return new IsNullNode(left, not);
            }
            boolean not = false;
            if (isWord("not")) {
                Token next = pos + 1 < tokens.size() ? tokens.get(pos + 1) : null;
                if (next != null && next.kind == Tok.IDENT && (next.lower().equals("in") || next.lower().equals("like"))) {
                    pos++;
                    not = true;
                }
            }
            if (isWord("in")) {
                pos++;
                expectOp("(");
                List<Node> items = new ArrayList<>();
                if (!isOp(")")) {
                    items.add(parseExpr());
                    while (isOp(",")) {
                        pos++;
                        items.add(parseExpr());
                    }
                }
                expectOp(")");
                return new InNode(left, items, not);
            }
            if (isWord("like")) {
                pos++;
                return new LikeNode(left, parseAdd(), not);
            }
            return left;
        }

        Node parseAdd() {
            Node left = parseMul();
            while (isOp("+") || isOp("-")) {
                String op = peek().text;
                pos++;
                left = new ArithNode(op.charAt(0), left, parseMul());
            }
            return left;
        }

        Node parseMul() {
            Node left = parseUnary();
            while (isOp("*") || isOp("/") || isOp("%")) {
                String op = peek().text;
                pos++;
                left = new ArithNode(op.charAt(0), left, parseUnary());
            }
            return left;
        }

        Node parseUnary() {
            if (isOp("-")) {
                pos++;
                Node operand = parseUnary();
                if (operand instanceof LiteralNode && ((LiteralNode) operand).value instanceof Number) {
                    Object v = ((LiteralNode) operand).value;
                    return new LiteralNode(negate(v));
                }
                return new NegNode(operand);
            }
            if (isOp("+")) {
                pos++;
                return parseUnary();
            }
            return parsePrimary();
        }

        Node parsePrimary() {
            Token t = peek();
            if (t == null) {
                throw error("value expected");
            }
            if (t.kind == Tok.NUM || t.kind == Tok.STR) {
                pos++;
                return new LiteralNode(t.value);
            }
            if (t.kind == Tok.PARAM) {
                pos++;
                if (paramIndex >= params.length) {
                    throw error("missing parameter value");
                }
                return new LiteralNode(params[paramIndex++]);
            }
            if (t.kind == Tok.OP && t.text.equals("(")) {
                pos++;
                Node inner = parseExpr();
                expectOp(")");
                return inner;
            }
            if (t.kind == Tok.IDENT) {
                String w = t.lower();
                if (w.equals("null")) {
                    pos++;
                    return new LiteralNode(null);
                }
                if (w.equals("true") || w.equals("false")) {
                    pos++;
                    return new LiteralNode(Boolean.valueOf(w));
                }
                if (w.equals("case")) {
                    pos++;
                    return parseCase();
                }
                pos++;
                if (isOp("(")) {
                    pos++;
                    List<Node> args = new ArrayList<>();
                    if (!isOp(")")) {
                        args.add(parseExpr());
                        while (isOp(",")) {
                            pos++;
                            args.add(parseExpr());
                        }
                    }
                    expectOp(")");
                    return new FuncNode(w, args, text);
                }
                if (KEYWORDS.contains(w)) {
                    pos--;
                    throw error("value expected");
                }
                return new FieldNode(t.text);
            }
            throw error("value expected");
        }

        Node parseCase() {
            Node subject = null;
            if (!isWord("when")) {
                subject = parseExpr();
            }
            List<Node> whens = new ArrayList<>();
            List<Node> thens = new ArrayList<>();
            while (isWord("when")) {
                pos++;
                whens.add(parseExpr());
                expectWord("then");
                thens.add(parseExpr());
            }
            if (whens.isEmpty()) {
                throw error("'when' expected");
            }
            Node otherwise = null;
            if (isWord("else")) {
                pos++;
                otherwise = parseExpr();
            }
            expectWord("end");
            return new CaseNode(subject, whens, thens, otherwise);
        }
    }

    // ---------------------------------------------------------------- nodes

    private abstract static class Node {
        abstract Object eval(Function<String, Object> f);

        abstract DataType type(Function<String, DataType> f);

        void fields(Set<String> names) {
        }
    }

    private static final class LiteralNode extends Node {
        final Object value;

        LiteralNode(Object value) {
            this.value = value;
        }

        @Override
        Object eval(Function<String, Object> f) {
            return value;
        }

        @Override
        DataType type(Function<String, DataType> f) {
            return DataType.of(value);
        }
    }

    private static final class FieldNode extends Node {
        final String name;

        FieldNode(String name) {
            this.name = name;
        }

        @Override
        Object eval(Function<String, Object> f) {
            return f.apply(name);
        }

        @Override
        DataType type(Function<String, DataType> f) {
            DataType t = f.apply(name);
            return t == null ? DataType.UnknownType : t;
        }

        @Override
        void fields(Set<String> names) {
            names.add(name);
        }
    }

    private static Object negate(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Integer) {
            return -((Integer) v);
        }
        if (v instanceof Long) {
            return -((Long) v);
        }
        BigDecimal d = toDecimal(v);
        return d == null ? null : d.negate();
    }

    private static final class NegNode extends Node {
        final Node operand;

        NegNode(Node operand) {
            this.operand = operand;
        }

        @Override
        Object eval(Function<String, Object> f) {
            return negate(operand.eval(f));
        }

        @Override
        DataType type(Function<String, DataType> f) {
            return operand.type(f);
        }

        @Override
        void fields(Set<String> names) {
            operand.fields(names);
        }
    }

    private static boolean isIntegral(Object v) {
        return v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte;
    }

    private static final class ArithNode extends Node {
        final char op;
        final Node left;
        final Node right;

        ArithNode(char op, Node left, Node right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        @Override
        Object eval(Function<String, Object> f) {
            Object a = left.eval(f);
            Object b = right.eval(f);
            if (a == null || b == null) {
                return null;
            }
            if (op == '+' && (a instanceof String || b instanceof String) && (toDecimal(a) == null || toDecimal(b) == null)) {
                return String.valueOf(DataType.StringType.convert(a)) + DataType.StringType.convert(b);
            }
            if (op != '/' && isIntegral(a) && isIntegral(b)) {
                long x = ((Number) a).longValue();
                long y = ((Number) b).longValue();
                long r;
                switch (op) {
                    case '+':
                        r = x + y;
                        break;
                    case '-':
                        r = x - y;
                        break;
                    case '*':
                        r = x * y;
                        break;
                    default:
                        if (y == 0) {
                            return null;
                        }
                        r = x % y;
                }
                if (a instanceof Integer && b instanceof Integer && r >= Integer.MIN_VALUE && r <= Integer.MAX_VALUE) {
                    return (int) r;
                }
                return r;
            }
            BigDecimal x = toDecimal(a);
            BigDecimal y = toDecimal(b);
            if (x == null || y == null) {
                throw new IllegalArgumentException("Cannot compute " + a + " " + op + " " + b);
            }
            switch (op) {
                case '+':
                    return x.add(y);
                case '-':
                    return x.subtract(y);
                case '*':
                    return x.multiply(y);
                case '/':
                    if (y.signum() == 0) {
                        return null;
                    }
                    BigDecimal q = x.divide(y, Math.max(10, Math.max(x.scale(), y.scale())), RoundingMode.HALF_UP)
                            .stripTrailingZeros();
                    return q.scale() < 0 ? q.setScale(0) : q;
                default:
                    if (y.signum() == 0) {
                        return null;
                    }
                    return x.remainder(y);
            }
        }

        @Override
        DataType type(Function<String, DataType> f) {
            DataType a = left.type(f);
            DataType b = right.type(f);
            if (op == '/') {
                return DataType.BigDecimalType;
            }
            if (op == '+' && (a instanceof StringType || b instanceof StringType)) {
                return DataType.StringType;
            }
            return widerNumber(a, b);
        }

        @Override
        void fields(Set<String> names) {
            left.fields(names);
            right.fields(names);
        }
    }

    /** The wider of two numeric types; UnknownType when either is not a number type. */
    static DataType widerNumber(DataType a, DataType b) {
        if (a instanceof BigDecimalType || b instanceof BigDecimalType) {
            return isNumber(a) && isNumber(b) ? DataType.BigDecimalType : DataType.UnknownType;
        }
        if (a instanceof LongType || b instanceof LongType) {
            return isNumber(a) && isNumber(b) ? DataType.LongType : DataType.UnknownType;
        }
        if (a instanceof IntegerType && b instanceof IntegerType) {
            return DataType.IntegerType;
        }
        return DataType.UnknownType;
    }

    static boolean isNumber(DataType t) {
        return t instanceof BigDecimalType || t instanceof LongType || t instanceof IntegerType;
    }

    private static final class CompareNode extends Node {
        final String op;
        final Node left;
        final Node right;

        CompareNode(String op, Node left, Node right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        @Override
        Object eval(Function<String, Object> f) {
            Object a = left.eval(f);
            Object b = right.eval(f);
            if (a == null || b == null) {
                // a null differs from any value (a transfer-less row passes "transtype <> 'A'")
                return "!=".equals(op) && (a != null || b != null);
            }
            int c = compare(a, b);
            switch (op) {
                case "=":
                    return c == 0;
                case "!=":
                    return c != 0;
                case "<":
                    return c < 0;
                case ">":
                    return c > 0;
                case "<=":
                    return c <= 0;
                default:
                    return c >= 0;
            }
        }

        @Override
        DataType type(Function<String, DataType> f) {
            return DataType.BooleanType;
        }

        @Override
        void fields(Set<String> names) {
            left.fields(names);
            right.fields(names);
        }
    }

    private static final class IsNullNode extends Node {
        final Node operand;
        final boolean not;

        IsNullNode(Node operand, boolean not) {
            this.operand = operand;
            this.not = not;
        }

        @Override
        Object eval(Function<String, Object> f) {
            return (operand.eval(f) == null) != not;
        }

        @Override
        DataType type(Function<String, DataType> f) {
            return DataType.BooleanType;
        }

        @Override
        void fields(Set<String> names) {
            operand.fields(names);
        }
    }

    private static final class InNode extends Node {
        final Node operand;
        final List<Node> items;
        final boolean not;

        InNode(Node operand, List<Node> items, boolean not) {
            this.operand = operand;
            this.items = items;
            this.not = not;
        }

        @Override
        Object eval(Function<String, Object> f) {
            Object v = operand.eval(f);
            if (v == null) {
                return Boolean.FALSE;
            }
            for (Node item : items) {
                Object w = item.eval(f);
                if (w != null && compare(v, w) == 0) {
                    return !not;
                }
            }
            return not;
        }

        @Override
        DataType type(Function<String, DataType> f) {
            return DataType.BooleanType;
        }

        @Override
        void fields(Set<String> names) {
            operand.fields(names);
            for (Node item : items) {
                item.fields(names);
            }
        }
    }

    private static final class LikeNode extends Node {
        final Node operand;
        final Node pattern;
        final boolean not;

        LikeNode(Node operand, Node pattern, boolean not) {
            this.operand = operand;
            this.pattern = pattern;
            this.not = not;
        }

        @Override
        Object eval(Function<String, Object> f) {
            Object v = operand.eval(f);
            Object p = pattern.eval(f);
            if (v == null || p == null) {
                return Boolean.FALSE;
            }
            StringBuilder regex = new StringBuilder();
            for (char c : String.valueOf(p).toCharArray()) {
                if (c == '%') {
                    regex.append(".*");
                } else if (c == '_') {
                    regex.append('.');
                } else {
                    regex.append(Pattern.quote(String.valueOf(c)));
                }
            }
            boolean m = Pattern.compile(regex.toString(), Pattern.DOTALL)
                    .matcher(String.valueOf(DataType.StringType.convert(v))).matches();
            return m != not;
        }

        @Override
        DataType type(Function<String, DataType> f) {
            return DataType.BooleanType;
        }

        @Override
        void fields(Set<String> names) {
            operand.fields(names);
            pattern.fields(names);
        }
    }

    private static final class LogicNode extends Node {
        final boolean and;
        final Node left;
        final Node right;

        LogicNode(boolean and, Node left, Node right) {
            this.and = and;
            this.left = left;
            this.right = right;
        }

        @Override
        Object eval(Function<String, Object> f) {
            boolean a = truth(left.eval(f));
            if (and) {
                return a && truth(right.eval(f));
            }
            return a || truth(right.eval(f));
        }

        @Override
        DataType type(Function<String, DataType> f) {
            return DataType.BooleanType;
        }

        @Override
        void fields(Set<String> names) {
            left.fields(names);
            right.fields(names);
        }
    }

    private static final class NotNode extends Node {
        final Node operand;

        NotNode(Node operand) {
            this.operand = operand;
        }

        @Override
        Object eval(Function<String, Object> f) {
            return !truth(operand.eval(f));
        }

        @Override
        DataType type(Function<String, DataType> f) {
            return DataType.BooleanType;
        }

        @Override
        void fields(Set<String> names) {
            operand.fields(names);
        }
    }

    private static final class CaseNode extends Node {
        final Node subject;
        final List<Node> whens;
        final List<Node> thens;
        final Node otherwise;

        CaseNode(Node subject, List<Node> whens, List<Node> thens, Node otherwise) {
            this.subject = subject;
            this.whens = whens;
            this.thens = thens;
            this.otherwise = otherwise;
        }

        @Override
        Object eval(Function<String, Object> f) {
            Object s = subject == null ? null : subject.eval(f);
            for (int i = 0; i < whens.size(); i++) {
                boolean hit;
                if (subject == null) {
                    hit = truth(whens.get(i).eval(f));
                } else {
                    Object w = whens.get(i).eval(f);
                    hit = s != null && w != null && compare(s, w) == 0;
                }
                if (hit) {
                    return thens.get(i).eval(f);
                }
            }
            return otherwise == null ? null : otherwise.eval(f);
        }

        @Override
        DataType type(Function<String, DataType> f) {
            List<Node> results = new ArrayList<>(thens);
            if (otherwise != null) {
                results.add(otherwise);
            }
            DataType type = null;
            for (Node r : results) {
                if (r instanceof LiteralNode && ((LiteralNode) r).value == null) {
                    continue;
                }
                DataType t = r.type(f);
                if (type == null || type.getClass() == t.getClass()) {
                    type = t;
                } else if (isNumber(type) && isNumber(t)) {
                    type = widerNumber(type, t);
                } else {
                    return DataType.UnknownType;
                }
            }
            return type == null ? DataType.UnknownType : type;
        }

        @Override
        void fields(Set<String> names) {
            if (subject != null) {
                subject.fields(names);
            }
            for (int i = 0; i < whens.size(); i++) {
                whens.get(i).fields(names);
                thens.get(i).fields(names);
            }
            if (otherwise != null) {
                otherwise.fields(names);
            }
        }
    }

    private static final class FuncNode extends Node {
        final String name;
        final List<Node> args;

        FuncNode(String name, List<Node> args, String text) {
            this.name = name;
            this.args = args;
            if (!name.equals("concat")) {
                throw new IllegalArgumentException("Unknown function '" + name + "' in expression: " + text);
            }
        }

        @Override
        Object eval(Function<String, Object> f) {
            StringBuilder sb = new StringBuilder();
            for (Node a : args) {
                Object v = a.eval(f);
                if (v != null) {
                    sb.append(DataType.StringType.convert(v));
                }
            }
            return sb.toString();
        }

        @Override
        DataType type(Function<String, DataType> f) {
            return DataType.StringType;
        }

        @Override
        void fields(Set<String> names) {
            for (Node a : args) {
                a.fields(names);
            }
        }
    }
}
