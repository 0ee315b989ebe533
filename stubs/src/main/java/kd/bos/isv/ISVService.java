package kd.bos.isv;

/**
 * Stand-in for the host's ISV service: the developer's ISV id is the setting "isv.id".
 */
public class ISVService {
    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("isv.id", "kingdee"));
    }

    /** The ISV's info. */
    public static class ISVInfo {
        private final String id;

        ISVInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
