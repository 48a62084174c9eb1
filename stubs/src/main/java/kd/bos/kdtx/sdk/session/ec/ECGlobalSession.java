package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import kd.bos.kdtx.sdk.context.DtxContext;
import kd.bos.stub.runtime.Services;

/**
 * Stand-in for the platform's eventual-consistency global session, run in-process.
 * <p>
 * begin opens a session on this thread. register queues a service (looked up by name, as
 * DispatchServiceHelper does, in kd.bos.stub.runtime.Services) that must extend
 * EventualConsistencyService. The queued services run, in order, once the caller's work is
 * committed: when the outermost kd.bos.db.tx transaction commits, or at once when no transaction
 * is open. Each gets its parameter and the previous service's return value; a failure is thrown
 * to the caller. A rolled-back transaction drops the queue. The session ends when its services
 * have run or been dropped.
 */
public class ECGlobalSession {

    private static final ThreadLocal<List<Object[]>> PENDING = new ThreadLocal<>();

    public static void begin(String scenesCode, DBRoute route, GlobalSessionType type) {
        DtxContext.setDtxSession(new ECSession(scenesCode, route, type));
    }

    public static void register(String cloud, String app, String service, CommonParam param, String method,
        Object businessInfo) {
        List<Object[]> pending = PENDING.get();
        boolean first = pending == null;
        if (first) {
            pending = new ArrayList<>();
            PENDING.set(pending);
        }
        pending.add(new Object[] {service, param});
        if (!first) {
            return;
        }
        TX.afterCompletion(committed -> {
            if (committed) {
                runPending();
            } else {
                end();
            }
        });
    }

    public static void setAsync(boolean async) {
        ECSession session = current();
        if (session != null) {
            session.setAsync(async);
        }
    }

    public static void setBusinessInfo(List<String> businessInfo) {
        ECSession session = current();
        if (session != null) {
            session.setBusinessInfo(businessInfo);
        }
    }

    public static void setBusinessType(String businessType) {
        ECSession session = current();
        if (session != null) {
            session.setBusinessType(businessType);
        }
    }

    private static ECSession current() {
        return (ECSession)DtxContext.getDtxSession();
    }

    private static void runPending() {
        List<Object[]> pending = PENDING.get();
        try {
            Object lastReturn = null;
            for (Object[] step : pending) {
                EventualConsistencyService service = (EventualConsistencyService)Services.instance((String)step[0]);
                lastReturn = service.execute(step[1], lastReturn);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            end();
        }
    }

    private static void end() {
        PENDING.remove();
        DtxContext.setDtxSession(null);
    }

}
