package kd.bos.form;

/**
 * Stand-in for the host's message box buttons.
 */
public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel
}
