package kd.bos.exception;


/** Stand-in for the platform type of this name: only the members this module calls. */
public class ErrorCode {
    public ErrorCode(String p0, String p1) {
    }
}
