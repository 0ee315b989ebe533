/*
 * Checks the two markdown table builders: one fed by an entity query, the other by a JSON array
 * with a map of header names.
 */
package kd.fi.fgptas.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Tenant;
import kd.bos.orm.query.QFilter;

class MarkDownDataHelperTest {

    @Test
    void tablesFromAnEntityQueryAndFromJson() {
        Tenant.load(Paths.get("../example/scenarios/common-spread-markdown.json"));
        // Rows come sorted by number. Each cell ends in '|', a ---- separator row follows the
        // header, rows are joined by \r, and no \r follows the last row.
        assertEquals("指标编码|指标名称|指标值|\r|----|----|----|\r|CR|流动比率|1.8|\r|DAR|资产负债率|45%|\r|ROE|净资产收益率|12.5%|",
                MarkDownDataHelper.queryDataOfMarkDownFormat("kingdee_indexvalue", "number,name,value",
                        new QFilter("org", "=", 100001L).toArray(), "number"));
        Map<String, String> names = new LinkedHashMap<>();
        names.put("period", "期间");
        names.put("amount", "金额");
        // Columns follow the field list rather than each object's key order. This form ends every
        // row with \r, the last row included.
        assertEquals("期间|金额|\r|----|----|\r|2024-01|100.5|\r|2024-02|230|\r",
                MarkDownDataHelper.queryDataOfMarkDownFormat(names, "period,amount",
                        JSON.parseArray("[{'period':'2024-01','amount':100.5},{'amount':230,'period':'2024-02'}]")));
    }
}
