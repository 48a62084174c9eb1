package kd.bos.form.events;

import kd.bos.form.MessageBoxResult;

/** Stand-in for the platform's message-box-closed event: the callback id, the answer and a custom value. */
public class MessageBoxClosedEvent {
    private final String callBackId;
    private final MessageBoxResult result;
    private final String customVaule;

    public MessageBoxClosedEvent(String callBackId, MessageBoxResult result, String customVaule) {
        this.callBackId = callBackId;
        this.result = result;
        this.customVaule = customVaule;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getCustomVaule() {
        return customVaule;
    }

    public MessageBoxResult getResult() {
        return result;
    }
}
