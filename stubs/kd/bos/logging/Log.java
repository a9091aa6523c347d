// Stand-in of the kd.bos platform: a logger; "{}" marks take the arguments, a trailing Throwable is logged with its trace.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String msg, Object... args) {
        write(Level.INFO, msg, args);
    }

    public void warn(String msg, Object... args) {
        write(Level.WARNING, msg, args);
    }

    public void error(String msg, Object... args) {
        write(Level.SEVERE, msg, args);
    }

    private void write(Level level, String msg, Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        Throwable thrown = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (int i = 0, at; i < args.length - (thrown == null ? 0 : 1) && (at = msg.indexOf("{}", from)) >= 0; i++) {
            sb.append(msg, from, at).append(args[i]);
            from = at + 2;
        }
        logger.log(level, sb.append(msg.substring(from)).toString(), thrown);
    }
}
