/*
 * Sets organisation columns of chosen preset rows to the tenant's root organisation id once the
 * upgrade SQL has run. Subclasses pass their work list of UpgradeOrgInfo entries to
 * setUpgradeOrgInfoList; the ones shown do this in their constructors. afterExecuteSqlWithResult
 * then reads the list and fetches the root org id once. For each entry it builds one UPDATE with
 * buildFieldValueSql and runs it on that entry's route. A null or empty list returns success
 * without touching the database.
 */
package kd.fi.fgptas.upgradeservice;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 更新预设数据中组织字段为组织ID
 * Desc: 将指定表中组织字段更新为默认的root组织的ID
 */
public abstract class AbstractUpgradeOrgServiceImpl implements IUpgradeService {

    private List<UpgradeOrgInfo> upgradeOrgInfoList;


    /**
     * 更新SQL，%1s:表名；%2s:字段=值；%3s:id数组
     */
    private final static String UPDATE_SQL = "update %1s set %2s where fid in (%3s)";


    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();

        if (Objects.isNull(upgradeOrgInfoList) || upgradeOrgInfoList.isEmpty()) {
            upgradeResult.setSuccess(true);
            upgradeResult.setLog("update org service is success,no table need update.");
            return upgradeResult;
        }
        // Fetched once before the loop, so every column of every entry gets the same id.
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();

        for (UpgradeOrgInfo tableInfo : upgradeOrgInfoList) {
            String dbRoute = tableInfo.getDbRoute();
            String tableName = tableInfo.getTable();
            Set<String> orgFields = tableInfo.getOrgFields();
            String fieldValueSql = buildFieldValueSql(orgFields, rootOrgId);
            Set<Long> dataIds = tableInfo.getDataIds();
            // The ids are joined with commas into the IN list, so {1, 2} gives "fid in (1,2)".
            // Nothing here catches a failing DB.execute, so its exception leaves the method.
            String sql = String.format(AbstractUpgradeOrgServiceImpl.UPDATE_SQL,
                tableName, fieldValueSql, StringUtils.join(dataIds.toArray(), ','));
            DB.execute(DBRoute.of(dbRoute), sql);
        }
        upgradeResult.setSuccess(true);
        upgradeResult.setLog("update org field value to rootOrg of preset data is success.");
        return upgradeResult;
    }


    public List<UpgradeOrgInfo> getUpgradeOrgInfoList() {
        return upgradeOrgInfoList;
    }

    public void setUpgradeOrgInfoList(List<UpgradeOrgInfo> upgradeOrgInfoList) {
        this.upgradeOrgInfoList = upgradeOrgInfoList;
    }

    /**
     * Builds the SET clause in set iteration order: fields {forgid, fuseorg} with value 100 give
     * "forgid=100,fuseorg=100,", and the last character is then cut.
     */
    private String buildFieldValueSql(Set<String> fields, long value) {
        StringBuilder sb = new StringBuilder();
        for (String field : fields) {
            sb.append(field);
            sb.append("=").append(value).append(',');
        }
        String sql = sb.toString();
        // The fields set must be non-empty: an empty set leaves an empty string, and substring(0,
        // -1) throws.
        return sql.substring(0, sql.length() - 1);
    }
}
