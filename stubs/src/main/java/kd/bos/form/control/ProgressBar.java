package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

/**
 * Stand-in for the host's progress bar: while it runs the host ticks it ({@link #tick}) and it calls
 * its listeners.
 */
public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void setPercent(int percent) {
        record("percent", percent);
    }

    public void start() {
        running = true;
        record("running", true);
    }

    public void stop() {
        running = false;
        record("running", false);
    }

    /** Host side: a tick of a running bar. */
    public void tick() {
        if (running) {
            for (ProgresssListener listener : new ArrayList<>(listeners)) {
                listener.onProgress(new ProgressEvent(this));
            }
        }
    }
}
