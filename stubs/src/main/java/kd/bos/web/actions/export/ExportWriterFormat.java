package kd.bos.web.actions.export;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's export format: what an export template writes, as the metadata
 * service gives it in JSON (kd.bos.metadata.MetadataService.getExportWriter): the columns in
 * order, each a field key with its display name.
 */
public class ExportWriterFormat {
    private List<String> fieldKeys = new ArrayList<>();
    private List<String> fieldNames = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }

    public void setFieldKeys(List<String> fieldKeys) {
        this.fieldKeys = fieldKeys;
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }

    public void setFieldNames(List<String> fieldNames) {
        this.fieldNames = fieldNames;
    }
}
