package kd.bos.form;

/**
 * Stand-in for the host's ways to show a form.
 */
public enum ShowType {
    Modal, MainNewTabPage, InContainer, InCurrentForm, NewWindow
}
