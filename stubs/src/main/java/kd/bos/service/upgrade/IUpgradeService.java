package kd.bos.service.upgrade;

/**
 * Stand-in for the host's upgrade service contract: the upgrade runner calls before and after it runs
 * the SQL of a version; a service overrides the step it needs (null: nothing done).
 */
public interface IUpgradeService {
    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return null;
    }

    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return null;
    }
}
