package kd.bos.service.upgrade;

/** Stand-in for the platform's upgrade-step result. */
public class UpgradeResult {
    private boolean success;

    public UpgradeResult() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
