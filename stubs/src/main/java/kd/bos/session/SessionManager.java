package kd.bos.session;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the host's web session: the CSRF token of a global session.
 */
public class SessionManager {
    public static String getCSRFTokenValue(String globalSessionId) {
        return UUID.nameUUIDFromBytes(("csrf:" + globalSessionId).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
