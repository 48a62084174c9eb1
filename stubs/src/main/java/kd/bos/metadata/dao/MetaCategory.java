package kd.bos.metadata.dao;


/** Stand-in for the platform type of this name: only the members this module calls. */
public enum MetaCategory {
    Form, Entity;
}
