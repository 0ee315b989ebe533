package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's runtime form metadata: its controls.
 */
public class FormMetadata {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
