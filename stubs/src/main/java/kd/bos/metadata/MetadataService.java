package kd.bos.metadata;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.web.actions.export.ExportWriterFormat;

/**
 * Stand-in for the platform's metadata service, called by name ("MetadataService"): the export
 * format of a form. The stand-in keeps one template per form: its header fields in the order its
 * metadata file lists them (the primary key and entries left out).
 */
public class MetadataService {
    /** The export format of the form with that template, as JSON. */
    public String getExportWriter(Object formId, Object templateId, String scope, Object extendData) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(String.valueOf(formId));
        ExportWriterFormat format = new ExportWriterFormat();
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof EntryProp) && !"id".equals(property.getName())) {
                format.getFieldKeys().add(property.getName());
                format.getFieldNames().add(((DynamicProperty) property).getDisplayName().getLocaleValue());
            }
        }
        return JSON.toJSONString(format);
    }
}
