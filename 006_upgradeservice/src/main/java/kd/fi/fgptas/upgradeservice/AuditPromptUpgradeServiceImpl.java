/*
 * Sets fcreateorgid, forgid and fuseorgid of four preset t_gai_prompt rows on the aidb route to
 * the root org id, using the inherited update. Unlike the process table, the use-org column here
 * is named fuseorgid.
 */
package kd.fi.fgptas.upgradeservice;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 更新原始提示词
 */
public class AuditPromptUpgradeServiceImpl extends AbstractUpgradeOrgServiceImpl {

    public AuditPromptUpgradeServiceImpl() {

        super.setUpgradeOrgInfoList(buildUpgradeInfo());
    }


    /**
     * 审核提示词预设数据更新列表，更新预设数据的组织表字段
     *
     * @return List<UpgradeOrgInfo>
     */
    private List<UpgradeOrgInfo> buildUpgradeInfo() {

        UpgradeOrgInfo upgradeOrgInfo = new UpgradeOrgInfo();

        upgradeOrgInfo.setDbRoute("aidb");
        upgradeOrgInfo.setTable("t_gai_prompt");
        Set<String> orgFields = new HashSet<>(8);
        orgFields.add("fcreateorgid");
        orgFields.add("forgid");
        orgFields.add("fuseorgid");
        upgradeOrgInfo.setOrgFields(orgFields);
        // All four ids go into a single entry, so one UPDATE covers them through a four-value IN
        // list.
        Set<Long> dataIds = new HashSet<>(4);

        dataIds.add(1842875913797133312L);
        dataIds.add(1929681412017891328L);
        dataIds.add(1929823745254369280L);
        dataIds.add(1931249024355018752L);
        upgradeOrgInfo.setDataIds(dataIds);

        return Collections.singletonList(upgradeOrgInfo);
    }

}
