package kd.bos.trace;

/** Stand-in for the platform's tracer: spans are opened and closed, nothing is sent anywhere. */
public class Tracer {
    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
