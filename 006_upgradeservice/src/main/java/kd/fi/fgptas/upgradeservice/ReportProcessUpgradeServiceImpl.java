/*
 * Sets fcreateorgid, forgid and fuseorg of one preset t_gai_process row on the aidb route to the
 * root org id, using the inherited update. The constructor hands over the single-entry list. Its
 * id is also the fgpttaskid of skill FGPTAS-SKILL-000003 inserted by GPTSkillUpgradeServiceImpl.
 */
package kd.fi.fgptas.upgradeservice;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 更新报告处理表记录数据
 */
public class ReportProcessUpgradeServiceImpl extends AbstractUpgradeOrgServiceImpl {

    public ReportProcessUpgradeServiceImpl() {

        super.setUpgradeOrgInfoList(buildUpgradeInfo());
    }


    /**
     * 报表处理预设数据更新列表，更新预设数据的组织表字段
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

        dataIds.add(1845697475265356800L);

        upgradeOrgInfo.setDataIds(dataIds);

        return Collections.singletonList(upgradeOrgInfo);
    }


}
