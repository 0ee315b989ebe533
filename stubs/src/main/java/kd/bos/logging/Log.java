package kd.bos.logging;

/**
 * Stand-in for the host's log.
 */
public interface Log {
    void debug(String msg);

    void info(String msg);

    void warn(String msg);

    void error(String msg);

    void error(Throwable e);

    void error(String msg, Throwable e);
}
