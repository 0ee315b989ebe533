package kd.bos.form;

/**
 * Stand-in for the host's message box answers.
 */
public enum MessageBoxResult {
    Yes, No, OK, Cancel
}
