package kd.bos.entity.datamodel.events;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the platform's before-import-data event (cancellable, with messages per row). */
public class BeforeImportDataEventArgs {
    private final Map<String, Object> sourceData;
    private boolean cancel;
    private boolean fireAfterImportData = true;
    private final Map<String, List<String>> cancelMessages = new LinkedHashMap<>();

    public BeforeImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }

    /** Messages for the rows from startIndex to endIndex of the import file. */
    public void setCancelMessages(int startIndex, int endIndex, List<String> messages) {
        cancelMessages.put(startIndex + "-" + endIndex, messages);
    }

    public Map<String, List<String>> getCancelMessages() {
        return cancelMessages;
    }

    public void setFireAfterImportData(boolean fireAfterImportData) {
        this.fireAfterImportData = fireAfterImportData;
    }

    public boolean isFireAfterImportData() {
        return fireAfterImportData;
    }
}
