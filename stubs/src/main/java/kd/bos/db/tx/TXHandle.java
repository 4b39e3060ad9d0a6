// Stand-in for the host platform's transaction handle: rollback restores the store as it was when the transaction began.
package kd.bos.db.tx;

import kd.bos.servicehelper.DataStore;

public class TXHandle implements AutoCloseable {
    private final Object snapshot = DataStore.get().snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            DataStore.get().restore(snapshot);
        }
    }
}
