// Stands in for the host platform's kd.bos.db.tx.TXHandle: the scope of a transaction opened by TX.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    @Override
    public void close() {
    }
}
