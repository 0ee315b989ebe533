/*
 * Checks the code lookups of three enums; each lookup returns null when nothing matches.
 */
package kd.fi.fgptas.common.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class EnumLookupTest {

    @Test
    void lookupsFindTheirConstantOrNull() {
        assertEquals(DatasourceEnum.TABLE, DatasourceEnum.getValue("2"));
        assertNull(DatasourceEnum.getValue("9"));
        assertEquals(PermissionItemEnum.ENABLE, PermissionItemEnum.getValue("QXX0008"));
        assertNull(PermissionItemEnum.getValue("47150e89000000ac"));
        // getByNumber ignores surrounding spaces. getByContent finds a chart type named inside a
        // sentence, so 环形图 in a request picks the doughnut chart.
        assertEquals(ReportChartEnum.analysis_line_chart_polyline, ReportChartEnum.getByNumber(" analysis_line_chart_polyline "));
        assertEquals(ReportChartEnum.analysis_pie_chart_doughnut, ReportChartEnum.getByContent("请用环形图展示费用构成"));
        assertNull(ReportChartEnum.getByContent("请用表格展示"));
    }
}
