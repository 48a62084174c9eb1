package kd.bos.kdtx.common.invoke;

/**
 * Stand-in for the platform's eventual-consistency step response. The module's services return
 * null for success, so the stand-in needs no members.
 */
public class DtxResponse {
}
