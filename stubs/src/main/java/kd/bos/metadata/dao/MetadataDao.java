package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

/** Stand-in for the platform's metadata store: a form's or entity's design metadata, identified by its number. */
public class MetadataDao {
    /** The metadata id of a form or entity: its number. */
    public static Object getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    /** A FormMetadata for MetaCategory.Form, an EntityMetadata for MetaCategory.Entity. */
    public static Object readRuntimeMeta(Object id, MetaCategory category) {
        return category == MetaCategory.Form ? new FormMetadata((String) id) : new EntityMetadata((String) id);
    }
}
