package kd.bos.dataentity.entity;


/** Stand-in for the platform type of this name: only the members this module calls. */
public interface ILocaleString {
}
