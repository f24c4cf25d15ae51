// Stands in for the host platform's kd.bos.db.tx.TXHandle: the scope of a transaction opened or
// joined by TX. Closing the handle that opened it commits, or rolls back when any handle of it was
// marked.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TXHandle implements AutoCloseable {
    /** The handle that opened the transaction; null for that handle itself. */
    private final TXHandle opener;
    private final List<Connection> connections = new ArrayList<>();
    private boolean rollback;

    TXHandle(TXHandle opener) {
        this.opener = opener;
    }

    public void markRollback() {
        (opener == null ? this : opener).rollback = true;
    }

    void join(Connection connection) throws SQLException {
        if (!connections.contains(connection)) {
            connection.setAutoCommit(false);
            connections.add(connection);
        }
    }

    @Override
    public void close() {
        if (opener != null) {
            return;
        }
        TX.end();
        try {
            for (Connection connection : connections) {
                if (rollback) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
