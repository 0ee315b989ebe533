package kd.bos.dataentity.resource;

/**
 * Stand-in for the host's resource manager: the default (zh_CN) text is the text itself.
 */
public class ResManager {
    /**
     * The arguments are ignored here, so a %s placeholder stays in the text; the host formats them
     * in.
     */
    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return description;
    }
}
