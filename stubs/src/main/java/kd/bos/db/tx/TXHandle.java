// Stand-in for the host platform: a transaction over the record store; a rolled-back one puts back what was stored at its start.
package kd.bos.db.tx;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;

public class TXHandle implements AutoCloseable {
    private final Map<String, LinkedHashMap<Long, DynamicObject>> start = Host.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Host.restore(start);
        }
    }
}
