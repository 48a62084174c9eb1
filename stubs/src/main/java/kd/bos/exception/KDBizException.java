package kd.bos.exception;

import java.security.NoSuchAlgorithmException;

/** Stand-in for the platform's business exception: its message is the text shown to the user. */
public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(NoSuchAlgorithmException cause, ErrorCode code) {
        super(code == null ? null : code.getMessage());
        initCause(cause);
    }
}
