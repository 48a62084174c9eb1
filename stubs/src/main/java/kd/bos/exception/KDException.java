package kd.bos.exception;

/** Stand-in for the platform's base exception: an unchecked exception with its message. */
public class KDException extends RuntimeException {
    public KDException(CloneNotSupportedException cause, ErrorCode code) {
        super(code == null ? null : code.getMessage(), cause);
    }

    public KDException() {
    }

    protected KDException(String message) {
        super(message);
    }
}
