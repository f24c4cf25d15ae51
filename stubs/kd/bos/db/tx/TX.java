// Stands in for the host platform's kd.bos.db.tx.TX. TX.required opens a transaction on this thread,
// or joins the one already open: each route's connection that DB uses inside it stops committing on
// its own until the handle that opened it closes. The in-memory ORM store takes no part in it.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TX {
    private static final ThreadLocal<TXHandle> OPEN = new ThreadLocal<>();

    public static TXHandle required(String name) {
        TXHandle open = OPEN.get();
        if (open != null) {
            return new TXHandle(open);
        }
        open = new TXHandle(null);
        OPEN.set(open);
        return open;
    }

    /** Called by DB for each connection it uses: inside a transaction, the connection joins it. */
    public static void join(Connection connection) throws SQLException {
        TXHandle open = OPEN.get();
        if (open != null) {
            open.join(connection);
        }
    }

    static void end() {
        OPEN.remove();
    }
}
