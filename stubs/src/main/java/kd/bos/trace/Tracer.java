package kd.bos.trace;


/** Stand-in for the platform type of this name: only the members this module calls. */
public class Tracer {
    public static TraceSpan create(String p0, String p1) {
        return null;
    }
}
