package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/**
 * Stand-in for the host's attachment panel metadata: allowed extensions and the size limit in MB.
 */
public class AttachmentPanelAp extends ControlAp<Object> {
    private String extendName;
    private int maxAtmSize;

    public String getExtendName() {
        return extendName;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    public int getMaxAtmSize() {
        return maxAtmSize;
    }

    public void setMaxAtmSize(int maxAtmSize) {
        this.maxAtmSize = maxAtmSize;
    }
}
