package kd.bos.kdtx.sdk.constant;


/** Stand-in for the platform type of this name: only the members this module calls. */
public enum GlobalSessionType {
    COMBINATION;
}
