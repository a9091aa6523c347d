// Stand-in of the kd.bos platform: a trace span that only closes.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

    @Override
    public void close() {
    }
}
