package kd.fi.fgptas.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum SkillTypeEnum {

    FINANCIAL_REPORTS("FINANCIAL_REPORTS", ResManager.loadKDString("财务报告生成", "SkillTypeEnum_0", "fi-fgptas-common")),
    ATTACHMENT_REVIEW("ATTACHMENT_REVIEW", ResManager.loadKDString("附件审核", "SkillTypeEnum_1", "fi-fgptas-common")),
    INDEX_ANALYSIS("INDEX_ANALYSIS", ResManager.loadKDString("财务指标分析", "SkillTypeEnum_2", "fi-fgptas-common"));

    String code;
    String name;

    SkillTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

}
