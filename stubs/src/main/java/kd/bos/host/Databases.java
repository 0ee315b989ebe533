package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in host: one H2 in-memory database per route. On first use a route runs every classpath
 * resource "dbschema/&lt;route&gt;.sql" (the schemas the modules ship). {@link #translate} is the host's
 * dialect step for what the code writes.
 */
public final class Databases {
    private static final AtomicInteger GENERATION = new AtomicInteger();
    private static final Set<String> CREATED = ConcurrentHashMap.newKeySet();
    private static final Pattern TS = Pattern.compile("\\{ts\\s*'\\s*([0-9-]+)\\s+([0-9:.]+)\\s*'\\s*}");

    private Databases() {
    }

    /** A fresh set of databases. */
    public static void reset() {
        GENERATION.incrementAndGet();
        CREATED.clear();
    }

    public static Connection connect(String route) throws SQLException {
        String name = route + "_" + GENERATION.get();
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1", "sa", "");
        if (CREATED.add(name)) {
            try (Statement statement = connection.createStatement()) {
                for (String script : schemas(route)) {
                    statement.execute(script);
                }
            }
        }
        return connection;
    }

    public static String translate(String sql) {
        Matcher matcher = TS.matcher(sql);
        return matcher.replaceAll("TIMESTAMP '$1 $2'");
    }

    /** Rows of a query, for printing and checks. */
    public static List<Map<String, Object>> query(String route, String sql) {
        try (Connection connection = connect(route); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static List<String> schemas(String route) {
        List<String> scripts = new ArrayList<>();
        try {
            Enumeration<URL> resources = Databases.class.getClassLoader().getResources("dbschema/" + route + ".sql");
            while (resources.hasMoreElements()) {
                try (InputStream in = resources.nextElement().openStream()) {
                    scripts.add(new String(readAll(in), StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return scripts;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
