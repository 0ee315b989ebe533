/*
 * Lists the knowledge-base states with their stored single-letter keys. keyOf maps a key back to
 * its constant and returns null for an unknown or null key.
 */
package kd.fi.fgptas.business.audit;

import java.util.Arrays;
import java.util.Optional;

/**
 * GPT开发平台知识库状态
 */
public enum GaiRepoStatus {

    NEW("A"), RUNNING("B"), SUCCESS("C"), FAIL("D");

    private final String key;

    GaiRepoStatus(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public static GaiRepoStatus keyOf(String key) {
        Optional<GaiRepoStatus> status = Arrays.stream(GaiRepoStatus.values()).filter(v -> v.key.equals(key)).findFirst();
        return status.orElse(null);
    }
}
