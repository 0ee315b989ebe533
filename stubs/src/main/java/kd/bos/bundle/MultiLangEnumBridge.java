package kd.bos.bundle;

/**
 * Stand-in for the host's multi-language enum text: holds the default (zh_CN) text.
 */
public class MultiLangEnumBridge {
    private final String description;

    /**
     * resourceId and systemType are ignored here; the host looks the text up by them for the
     * user's language.
     */
    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
    }

    public String loadKDString() {
        return description;
    }
}
