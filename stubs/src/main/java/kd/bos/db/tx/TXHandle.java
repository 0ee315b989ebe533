package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host's transaction handle: commits the connections it opened on close, or rolls
 * them back when marked.
 */
public class TXHandle implements AutoCloseable {
    final Map<String, Connection> connections = new LinkedHashMap<>();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        TX.end(this);
        for (Connection connection : connections.values()) {
            try {
                if (rollback) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
                connection.close();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }
}
