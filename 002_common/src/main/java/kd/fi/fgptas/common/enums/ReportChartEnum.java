/*
 * Chart types for reports, each keyed by a number string identical to the constant name and paired
 * with a localized label. A constant can be found either by its exact number or by spotting its
 * label inside free text.
 */
package kd.fi.fgptas.common.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * 报告图示枚举
 */
public enum ReportChartEnum {
    analysis_pie_chart_pie("analysis_pie_chart_pie", new MultiLangEnumBridge("饼图", "ReportChartEnum_0", "fi-fgptas-common")),
    analysis_pie_chart_doughnut("analysis_pie_chart_doughnut", new MultiLangEnumBridge("环形图", "ReportChartEnum_1", "fi-fgptas-common")),
    analysis_bar_chart_bar_areata("analysis_bar_chart_bar_areata", new MultiLangEnumBridge("柱状图", "ReportChartEnum_2", "fi-fgptas-common")),
    analysis_bar_chart_areata_bar_chart("analysis_bar_chart_areata_bar_chart", new MultiLangEnumBridge("条形图", "ReportChartEnum_3", "fi-fgptas-common")),
    analysis_line_chart_polyline("analysis_line_chart_polyline", new MultiLangEnumBridge("折线图", "ReportChartEnum_4", "fi-fgptas-common")),
    analysis_line_chart_stack_square("analysis_line_chart_stack_square", new MultiLangEnumBridge("面积图", "ReportChartEnum_5", "fi-fgptas-common"));
    private final String number;
    private final MultiLangEnumBridge name;

    ReportChartEnum(String number, MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return this.number;
    }

    public String getName() {
        return this.name.loadKDString();
    }

    /**
     * The argument is trimmed before an exact comparison, so " analysis_pie_chart_pie " finds the
     * pie constant; a null number throws NullPointerException, and no match returns null.
     */
    public static ReportChartEnum getByNumber(String number) {
        for (ReportChartEnum value : ReportChartEnum.values()) {
            if (value.getNumber().equals(number.trim())) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the first constant, in declaration order, whose getName label appears anywhere in
     * content; content must not be null, and null is returned when no label is found.
     */
    public static ReportChartEnum getByContent(String content) {
        for (ReportChartEnum value : ReportChartEnum.values()) {
            if (content.contains(value.getName())) {
                return value;
            }
        }
        return null;
    }

}
