package kd.bos.entity.datamodel.events;

import java.util.Map;

/** Stand-in for the platform's import-data event: the source row being imported. */
public class ImportDataEventArgs {
    private final Map<String, Object> sourceData;

    public ImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }
}
