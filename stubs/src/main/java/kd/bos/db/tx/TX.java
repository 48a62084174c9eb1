package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.stub.db.H2;

/**
 * Stand-in for the platform's transactions on the one H2 connection: the outermost handle begins
 * the transaction and commits it on close (or rolls it back when any handle was marked); inner
 * handles join it. Work registered with {@link #afterCompletion} runs once the outermost
 * transaction has ended.
 */
public class TX {
    private static int depth;
    private static boolean rollback;
    private static final List<Consumer<Boolean>> AFTER_COMPLETION = new ArrayList<>();

    public static boolean inTX() {
        return depth > 0;
    }

    public static TXHandle requiresNew() {
        return begin();
    }

    public static TXHandle requiresNew(String name) {
        return begin();
    }

    /** Work to run when the outermost transaction ends, told whether it committed (at once, committed, when none is open). */
    public static void afterCompletion(Consumer<Boolean> work) {
        if (inTX()) {
            AFTER_COMPLETION.add(work);
        } else {
            work.accept(true);
        }
    }

    static synchronized TXHandle begin() {
        if (depth++ == 0) {
            rollback = false;
            try {
                H2.connection().setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return new TXHandle();
    }

    static synchronized void markRollback() {
        rollback = true;
    }

    static void end() {
        List<Consumer<Boolean>> work;
        boolean committed;
        synchronized (TX.class) {
            if (--depth > 0) {
                return;
            }
            Connection conn = H2.connection();
            try {
                if (rollback) {
                    conn.rollback();
                } else {
                    conn.commit();
                }
                conn.setAutoCommit(true);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            committed = !rollback;
            work = new ArrayList<>(AFTER_COMPLETION);
            AFTER_COMPLETION.clear();
        }
        for (Consumer<Boolean> consumer : work) {
            consumer.accept(committed);
        }
    }
}
