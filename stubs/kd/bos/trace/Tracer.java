// Stand-in of the kd.bos platform: gives trace spans that only close.
package kd.bos.trace;

public class Tracer {

    /**
     * This stub ignores type and name, unlike the platform, which tags the span with them.
     */
    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
