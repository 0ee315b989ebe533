/*
 * Skill access outcomes as string codes: Fail is "0" and Success is "1", read through getResult.
 */
package kd.fi.fgptas.common.enums;

public enum SkillAccessResultEnum {
    Fail("0"), Success("1");
    private final String number;

    SkillAccessResultEnum(String number) {
        this.number = number;
    }

    public String getResult() {
        return this.number;
    }
}
