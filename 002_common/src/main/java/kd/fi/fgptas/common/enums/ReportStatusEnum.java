/*
 * Report generation states mapped to integers: Running is 0, Success is 1 and Fail is -1.
 */
package kd.fi.fgptas.common.enums;

/**
 * 报告状态枚举
 */
public enum ReportStatusEnum {
    Running(0), Success(1), Fail(-1);
    private final int number;

    ReportStatusEnum(int number) {
        this.number = number;
    }

    public int getNumber() {
        return this.number;
    }
}
