package kd.bos.form;

/**
 * Stand-in for the host's proxy of the client view: calls and actions sent to the browser.
 */
public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);

    void addAction(String actionName, Object param);
}
