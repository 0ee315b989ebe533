/*
 * Result states of index analysis generation, stored as the string codes "1" for success and "0"
 * for failure.
 */
package kd.fi.fgptas.common.enums;

/**
 * 指标分析生成状态枚举
 *
 */
public enum IndexAnalysisStatusEnum {

    SUCCESS("1"),
    FAIL("0");

    private final String value;

    IndexAnalysisStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
