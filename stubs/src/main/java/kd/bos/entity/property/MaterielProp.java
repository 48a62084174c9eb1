package kd.bos.entity.property;

/** Stand-in for the platform property type of this name: a reference property. */
public class MaterielProp extends BasedataProp {
}
