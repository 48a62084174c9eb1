package kd.bos.db.tx;

/** Stand-in for the platform's transaction handle; see {@link TX}. */
public class TXHandle implements AutoCloseable {
    private boolean closed;

    TXHandle() {
    }

    public void close() {
        if (!closed) {
            closed = true;
            TX.end();
        }
    }

    public void markRollback() {
        TX.markRollback();
    }
}
