package kd.bos.exception;


/** Stand-in for the platform type of this name: only the members this module calls. */
public class KDException extends RuntimeException {
    public KDException(CloneNotSupportedException p0, ErrorCode p1) {
    }
    public KDException() {
    }
}
