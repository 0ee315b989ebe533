/*
 * Skill categories whose code equals the constant name, each paired with a localized label that
 * getName loads through the bridge; there is no lookup from a code back to its constant.
 */
package kd.fi.fgptas.common.enums;

import kd.bos.bundle.MultiLangEnumBridge;

public enum SkillTypeEnum {

    FINANCIAL_REPORTS("FINANCIAL_REPORTS", new MultiLangEnumBridge("财务报告生成", "SkillTypeEnum_0", "fi-fgptas-common")),
    ATTACHMENT_REVIEW("ATTACHMENT_REVIEW", new MultiLangEnumBridge("附件审核", "SkillTypeEnum_1", "fi-fgptas-common")),
    INDEX_ANALYSIS("INDEX_ANALYSIS", new MultiLangEnumBridge("财务指标分析", "SkillTypeEnum_2", "fi-fgptas-common"));

    String code;
    MultiLangEnumBridge name;

    SkillTypeEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }

}
