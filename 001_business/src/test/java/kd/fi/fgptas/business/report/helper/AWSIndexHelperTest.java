/*
 * Checks the two index-value queries of AWSIndexHelper against the report-fields scenario: values
 * for a single organisation, and values per organisation over a period range.
 */
package kd.fi.fgptas.business.report.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Tenant;

public class AWSIndexHelperTest {

    @Test
    public void indexValuesOfTheDataTables() {
        Tenant.load(Paths.get("../example/scenarios/report-fields.json"));
        // Each category leaves its own params blank while paramvalue names the organisation and
        // the end period. Of the two metrics requested, only the one the data holds comes back.
        Map<String, Object> result = AWSIndexHelper.queryIndexValue(JSONObject.parseObject("{\"paramvalue\":{\"organize\":\"上海公司\",\"endtime\":\"2024-06\"},"
                + "\"categoryinfo\":[{\"category_name\":\"资产负债指标\",\"subcategory_name\":\"流动比率\",\"metriccode\":\"M01\",\"params\":{\"organize\":\"\",\"endtime\":\"\"}},"
                + "{\"category_name\":\"资产负债指标\",\"subcategory_name\":\"资产负债率\",\"metriccode\":\"M02\",\"params\":{\"organize\":\"\",\"endtime\":\"\"}}]}"));
        List<Map<String, Object>> values = (List<Map<String, Object>>) result.get("result");
        assertEquals(1, values.size(), "上海公司 records no 资产负债率");
        assertEquals(new BigDecimal("1.42"), values.get(0).get("amount"));

        // Two organisation numbers with a start and an end period give one entry per organisation.
        // The first entry carries a BigDecimal amount, the second the integer -101 together with
        // its org number.
        result = AWSIndexHelper.queryIndexValueTwo(JSONObject.parseObject("{\"categoryinfo\":[{\"category_name\":\"利润指标\",\"subcategory_name\":\"净利润率\","
                + "\"metriccode\":\"M03\",\"params\":{\"organize\":[\"100001\",\"100002\"],\"starttime\":\"2024-01\",\"endtime\":\"2024-06\"}}]}"));
        values = (List<Map<String, Object>>) result.get("result");
        assertEquals(new BigDecimal("0.12"), values.get(0).get("amount"));
        assertEquals(-101, values.get(1).get("amount"));
        assertEquals("100002", values.get(1).get("org"));
        // A request without categoryinfo gives an empty map.
        assertTrue(AWSIndexHelper.queryIndexValueTwo(new HashMap<>()).isEmpty());
    }
}
