// Stand-in for the platform's logger: warn and error go to stderr, info and debug are dropped (stubs/, not the real platform).
package kd.bos.logging;

public interface Log {

    void debug(String msg);

    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
