package kd.bos.form.control.events;

/**
 * Stand-in for the host's progress bar listener (the host's own spelling).
 */
public interface ProgresssListener {
    void onProgress(ProgressEvent evt);
}
