/*
 * Holds one entry of the work list that AbstractUpgradeOrgServiceImpl reads: a DB route name, a
 * table, the org columns to set and the fid values of the rows to update. Setters keep the given
 * sets by reference, so later changes by the caller show through. orgFields must be non-empty for
 * the SET clause to build.
 */
package kd.fi.fgptas.upgradeservice;

import java.util.Set;

/**
 * 更新预设数据信息
 */
public class UpgradeOrgInfo {
    /**
     * 方案路由参数
     */
    private String dbRoute;
    /**
     * 表
     */
    private String table;
    /**
     * 组织开头的字段名称
     */
    private Set<String> orgFields;

    /**
     * 数据ID
     */
    private Set<Long> dataIds;

    public String getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public Set<String> getOrgFields() {
        return orgFields;
    }

    public void setOrgFields(Set<String> upgradeOrgFields) {
        this.orgFields = upgradeOrgFields;
    }

    public Set<Long> getDataIds() {
        return dataIds;
    }

    public void setDataIds(Set<Long> dataIds) {
        this.dataIds = dataIds;
    }
}
