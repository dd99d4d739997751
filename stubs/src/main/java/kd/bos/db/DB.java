// Stand-in for the platform's raw SQL access: the given SQL runs on one in-memory H2 database (stubs/, not the real platform).
package kd.bos.db;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public class DB {

    private static final String URL = "jdbc:h2:mem:cal;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE";
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static Connection connection;

    /**
     * Every route gets the same in-memory H2 database here, so the route argument changes nothing;
     * the platform sends the SQL to the database the route names.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /** Runs the query with its ? parameters bound; column names come back in lower case. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            Field[] fields = new Field[n];
            for (int i = 0; i < n; i++) {
                fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT), type(md.getColumnType(i + 1)));
            }
            DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    Object v = rs.getObject(i + 1);
                    row[i] = v instanceof Clob ? ((Clob) v).getSubString(1, (int) ((Clob) v).length()) : v;
                }
                builder.append(row);
            }
            return builder.build();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    /** For the host: inserts rows (each an object column -> value) into a table of the schema. */
    public static void loadRows(String table, JSONArray rows) {
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            List<String> cols = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (Map.Entry<String, Object> e : row.entrySet()) {
                cols.add(checkName(e.getKey()));
                Object v = e.getValue();
                values.add(v instanceof JSONObject || v instanceof JSONArray ? v.toString() : v);
            }
            StringBuilder sql = new StringBuilder("insert into ").append(checkName(table)).append(" (")
                    .append(String.join(", ", cols)).append(") values (");
            for (int c = 0; c < cols.size(); c++) {
                sql.append(c == 0 ? "?" : ", ?");
            }
            execute(DBRoute.basedata, sql.append(')').toString(), values.toArray());
        }
    }

    private static String checkName(String name) {
        if (!NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("not a table or column name: " + name);
        }
        return name;
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object p = params[i];
                if (p instanceof java.util.Date && !(p instanceof java.sql.Timestamp) && !(p instanceof java.sql.Date)) {
                    p = new java.sql.Timestamp(((java.util.Date) p).getTime());
                } else if (p instanceof Character) {
                    p = p.toString();
                }
                ps.setObject(i + 1, p);
            }
        }
        return ps;
    }

    // Opens the database and runs classpath db/schema.sql once.
    private static synchronized Connection connection() throws SQLException {
        if (connection != null) {
            return connection;
        }
        connection = DriverManager.getConnection(URL);
        InputStream in = DB.class.getClassLoader().getResourceAsStream("db/schema.sql");
        if (in != null) {
            StringBuilder script = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    if (!line.trim().startsWith("--")) {
                        script.append(line).append('\n');
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            try (Statement st = connection.createStatement()) {
                for (String stmt : script.toString().split(";")) {
                    if (!stmt.trim().isEmpty()) {
                        st.execute(stmt);
                    }
                }
            }
        }
        return connection;
    }

    private static DataType type(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return DataType.StringType;
            case Types.DATE:
                return DataType.DateType;
            case Types.TIMESTAMP:
                return DataType.TimestampType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            default:
                return DataType.UnknownType;
        }
    }
}
