package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Stand-in for the platform property type of this name. */
public class FlexProp extends DynamicProperty {
}
