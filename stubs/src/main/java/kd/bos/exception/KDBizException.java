package kd.bos.exception;

import java.security.NoSuchAlgorithmException;

/** Stand-in for the platform type of this name: only the members this module calls. */
public class KDBizException extends KDException {
    public KDBizException(String p0) {
    }
    public KDBizException(NoSuchAlgorithmException p0, ErrorCode p1) {
    }
}
