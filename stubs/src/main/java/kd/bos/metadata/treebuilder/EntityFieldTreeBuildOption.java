package kd.bos.metadata.treebuilder;

/**
 * Stand-in for the host's options of the entity field tree.
 */
public class EntityFieldTreeBuildOption {
    private boolean includeBDRefProp = true;
    private boolean outTextWithKey = true;
    private boolean onlyBillHead;
    private boolean includeEntryEntityAsKeyPrefix;

    public boolean isIncludeBDRefProp() {
        return includeBDRefProp;
    }

    public void setIncludeBDRefProp(boolean includeBDRefProp) {
        this.includeBDRefProp = includeBDRefProp;
    }

    public boolean isOutTextWithKey() {
        return outTextWithKey;
    }

    public void setOutTextWithKey(boolean outTextWithKey) {
        this.outTextWithKey = outTextWithKey;
    }

    public boolean isOnlyBillHead() {
        return onlyBillHead;
    }

    public void setOnlyBillHead(boolean onlyBillHead) {
        this.onlyBillHead = onlyBillHead;
    }

    public boolean isIncludeEntryEntityAsKeyPrefix() {
        return includeEntryEntityAsKeyPrefix;
    }

    public void setIncludeEntryEntityAsKeyPrefix(boolean includeEntryEntityAsKeyPrefix) {
        this.includeEntryEntityAsKeyPrefix = includeEntryEntityAsKeyPrefix;
    }
}
