package kd.bos.kdtx.sdk.session.ec;

import java.util.List;
import java.util.UUID;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;

/**
 * Stand-in for the platform's eventual-consistency session: what ECGlobalSession.begin opened on
 * this thread (scenario code, transaction id, business type and info).
 */
public class ECSession {

    private final String scenesCode;
    private final String xid;
    private final DBRoute route;
    private final GlobalSessionType type;
    private String businessType;
    private List<String> businessInfo;
    private boolean async = true;

    ECSession(String scenesCode, DBRoute route, GlobalSessionType type) {
        this.scenesCode = scenesCode;
        this.route = route;
        this.type = type;
        // Each begin gets a new random UUID as its xid, made locally.
        this.xid = UUID.randomUUID().toString();
    }

    public Object getScenesCode() {
        return scenesCode;
    }

    public String getXid() {
        return xid;
    }

    void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    void setBusinessInfo(List<String> businessInfo) {
        this.businessInfo = businessInfo;
    }

    void setAsync(boolean async) {
        this.async = async;
    }

    @Override
    public String toString() {
        return "ECSession[" + scenesCode + ", " + type + ", route " + route + ", " + businessType + ", "
            + businessInfo + (async ? ", async" : "") + "]";
    }
}
