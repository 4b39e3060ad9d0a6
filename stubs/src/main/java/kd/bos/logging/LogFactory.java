// Stand-in for the host platform's log factory: writes errors to standard error, info is dropped.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
            }

            @Override
            public void error(String message) {
                System.err.println(type.getSimpleName() + ": " + message);
            }

            @Override
            public void error(Throwable error) {
                System.err.println(type.getSimpleName() + ": " + error);
            }
        };
    }
}
