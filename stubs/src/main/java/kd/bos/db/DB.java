package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import kd.bos.db.tx.TX;
import kd.bos.host.Databases;

/**
 * Stand-in for the host's database access: runs the statement on the route's H2 database, inside the
 * thread's transaction when there is one, after the host's dialect step.
 */
public class DB {

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Connection tx = TX.connection(route.getRouteKey());
        try {
            Connection connection = tx != null ? tx : Databases.connect(route.getRouteKey());
            try (PreparedStatement statement = connection.prepareStatement(Databases.translate(sql))) {
                for (int i = 0; params != null && i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
                return statement.execute();
            } finally {
                if (tx == null) {
                    connection.close();
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
