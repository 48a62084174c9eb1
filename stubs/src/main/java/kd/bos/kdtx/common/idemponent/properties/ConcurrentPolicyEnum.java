package kd.bos.kdtx.common.idemponent.properties;


/** Stand-in for the platform type of this name: only the members this module calls. */
public enum ConcurrentPolicyEnum {
    QUICK_RETURN;
}
