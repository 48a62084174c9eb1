package kd.bos.metadata.entity;


/** Stand-in for the platform type of this name: only the members this module calls. */
public class EntityMetadata {
}
