// Stand-in of the kd.bos platform: gives loggers that write through java.util.logging.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
