package kd.bos.logging;

/**
 * Stand-in for the host's log factory: writes to stderr at or above the level of the setting
 * "log.level" (debug, info, warn, error; default warn).
 */
public class LogFactory {
    private static final String[] LEVELS = {"debug", "info", "warn", "error"};

    public static Log getLog(Class<?> clazz) {
        String name = clazz.getSimpleName();
        return new Log() {
            public void debug(String msg) { write(0, msg, null); }
            public void info(String msg) { write(1, msg, null); }
            public void warn(String msg) { write(2, msg, null); }
            public void error(String msg) { write(3, msg, null); }
            public void error(Throwable e) { write(3, String.valueOf(e), e); }
            public void error(String msg, Throwable e) { write(3, msg, e); }

            private void write(int level, String msg, Throwable e) {
                if (level < threshold()) {
                    return;
                }
                System.err.println("[" + LEVELS[level] + "] " + name + ": " + msg);
                if (e != null && threshold() == 0) {
                    e.printStackTrace();
                }
            }
        };
    }

    private static int threshold() {
        String level = System.getProperty("log.level", "warn");
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i].equalsIgnoreCase(level)) {
                return i;
            }
        }
        return 2;
    }
}
