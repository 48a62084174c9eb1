package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

/** Stand-in for the platform's form operation: its key and option. */
public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
