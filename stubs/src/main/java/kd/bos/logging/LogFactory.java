// Stand-in for the platform's logger factory (stubs/, not the real platform).
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(final String name) {
        return new Log() {
            public void debug(String msg) {
            }

            public void info(String msg) {
            }

            public void info(String format, Object... args) {
            }

            public void warn(String msg) {
                System.err.println("WARN " + name + ": " + msg);
            }

            public void warn(String msg, Throwable t) {
                warn(msg);
                t.printStackTrace();
            }

            public void error(String msg) {
                System.err.println("ERROR " + name + ": " + msg);
            }

            public void error(String msg, Throwable t) {
                error(msg);
                t.printStackTrace();
            }

            public void error(Throwable t) {
                error(String.valueOf(t.getMessage()), t);
            }
        };
    }
}
