package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

/** Stand-in for the platform's operation base: its key and option. */
public class AbstractOperate {
    private final String operateKey;
    private final OperateOption option;

    public AbstractOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
