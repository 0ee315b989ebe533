package kd.bos.form.gpt;

import java.util.Map;

/**
 * Stand-in for the host's contract of an action the GPT platform calls back into an app.
 */
public interface IGPTAction {
    Map<String, String> invokeAction(String action, Map<String, String> params);
}
