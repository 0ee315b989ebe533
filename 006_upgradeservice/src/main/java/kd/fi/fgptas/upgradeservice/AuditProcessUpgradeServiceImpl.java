/*
 * Sets fcreateorgid, forgid and fuseorg of one preset t_gai_process row on the aidb route to the
 * root org id. The entry is built in the constructor, so it is in place before the inherited
 * afterExecuteSqlWithResult reads it. ReportProcessUpgradeServiceImpl updates the same table and
 * columns for a different id.
 */
package kd.fi.fgptas.upgradeservice;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 更新审核流程表中组织数据
 */
public class AuditProcessUpgradeServiceImpl extends AbstractUpgradeOrgServiceImpl {

    public AuditProcessUpgradeServiceImpl() {

        super.setUpgradeOrgInfoList(buildUpgradeInfo());
    }


    /**
     * 审核流程预设数据更新列表，更新预设数据的组织表字段
     *
     * @return List<UpgradeOrgInfo>
     */
    private List<UpgradeOrgInfo> buildUpgradeInfo() {

        UpgradeOrgInfo upgradeOrgInfo = new UpgradeOrgInfo();

        upgradeOrgInfo.setDbRoute("aidb");
        upgradeOrgInfo.setTable("t_gai_process");
        Set<String> orgFields = new HashSet<>(8);
        orgFields.add("fcreateorgid");
        orgFields.add("forgid");
        orgFields.add("fuseorg");
        upgradeOrgInfo.setOrgFields(orgFields);
        Set<Long> dataIds = new HashSet<>(1);

        // This id is also the fgpttaskid of skill FGPTAS-SKILL-000001 that
        // GPTSkillUpgradeServiceImpl inserts.
        dataIds.add(1832646107600006144L);

        upgradeOrgInfo.setDataIds(dataIds);

        return Collections.singletonList(upgradeOrgInfo);
    }



}
