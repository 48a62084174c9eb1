package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Stand-in for the platform's reference (basedata) property: the entity it refers to. */
public class BasedataProp extends DynamicProperty {
    public String getBaseEntityId() {
        return getRefEntity();
    }
}
