package kd.bos.trace;


/** Stand-in for the platform type of this name: only the members this module calls. */
public class TraceSpan implements AutoCloseable {
    public void close() {
    }
}
