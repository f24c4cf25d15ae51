// Stands in for the host platform's kd.bos.db.tx.TX. Every statement here commits on its own, as in
// a new transaction, so the handle only marks the scope.
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
