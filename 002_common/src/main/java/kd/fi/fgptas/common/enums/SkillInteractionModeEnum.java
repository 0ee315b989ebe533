/*
 * Ways a skill interacts with the user, each carrying a type string identical to its constant
 * name.
 */
package kd.fi.fgptas.common.enums;

/**
 * 技能交互方式枚举
 */
public enum SkillInteractionModeEnum {
    SIDEBAR("SIDEBAR"), FUNCTION_INTERFACE("FUNCTION_INTERFACE");

    private final String type;

    SkillInteractionModeEnum(String type) {
        this.type = type;

    }

    public String getType() {
        return this.type;
    }

}
