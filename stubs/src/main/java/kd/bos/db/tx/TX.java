package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.host.Databases;

/**
 * Stand-in for the host's transactions: a stack per thread; requiresNew starts a new one.
 */
public class TX {
    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew(String name) {
        TXHandle handle = new TXHandle();
        STACK.get().push(handle);
        return handle;
    }

    static void end(TXHandle handle) {
        STACK.get().remove(handle);
    }

    /** The current transaction's connection to a route, or null outside a transaction. */
    public static Connection connection(String route) {
        TXHandle handle = STACK.get().peek();
        if (handle == null) {
            return null;
        }
        return handle.connections.computeIfAbsent(route, r -> {
            try {
                Connection connection = Databases.connect(r);
                connection.setAutoCommit(false);
                return connection;
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        });
    }
}
