/*
 * Checks that SpreadContainer turns each call into a command holding the control key, a method
 * name and its arguments. Commands are queued on the view's client state in call order, and calls
 * with nothing to apply send nothing. Each test opens a fresh bare view on the
 * common-spread-markdown scenario.
 */
package kd.fi.fgptas.common.spread;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Tenant;
import kd.fi.fgptas.common.spread.command.AreasStyle;
import kd.fi.fgptas.common.spread.command.CellArea;
import kd.fi.fgptas.common.spread.command.CellStyleInfo;
import kd.fi.fgptas.common.spread.command.HorizontalAlignEnum;
import kd.fi.fgptas.common.spread.command.Workbook;
import kd.fi.fgptas.common.spread.command.Worksheet;

class SpreadContainerTest {
    private FormView view;
    private SpreadContainer spread;

    @BeforeEach
    void open() {
        Tenant.load(Paths.get("../example/scenarios/common-spread-markdown.json"));
        view = Forms.openBare(new FormShowParameter());
        spread = new SpreadContainer(view, "s");
    }

    /** What reached the client, as JSON with the given (single-quoted) form. */
    private void assertSent(String expected) {
        // Both sides are parsed, so key order and quote style do not matter. The client array is
        // cumulative, so each check covers every command sent so far.
        assertEquals(JSON.parse(expected), JSON.parse(JSON.toJSONString(view.getState().getJSONArray("client"))));
    }

    @Test
    void commandsReachTheClient() {
        Worksheet sheet = new Worksheet();
        sheet.setSi(1);
        // Some client method names differ from the Java ones: upDataValue sends updataValue,
        // setToolbarExpandBtnVisible sends setExpandBtnVisible, and lockSheets sends lockSheet.
        spread.addSheets(0, "利润表", 20, 6);
        spread.upDataValue(Collections.singletonList(Collections.<String, Object>singletonMap("v", "收入")));
        spread.closeToolbar();
        // A new Workbook sends both scrollbar flags as true, while the Worksheet sends only the si
        // it was given.
        spread.setWorkbookOptions(new Workbook());
        spread.setWorksheetOptions(Collections.singletonList(sheet));
        spread.setToolbarExpandBtnVisible(false);
        spread.lockSheets(Arrays.asList(0, 1));
        // Width and height commands carry the list of indexes and one size that applies to all of
        // them.
        spread.setColumnsWidth(Arrays.asList(0, 2), 120);
        spread.setRowsHeight(Collections.singletonList(3), 32);
        assertSent("[{'key':'s','method':'addSheets','args':[{'sheets':[{'index':0,'name':'利润表','rc':20,'cc':6}]}]},"
                + "{'key':'s','method':'updataValue','args':[[{'v':'收入'}]]},"
                + "{'key':'s','method':'closeToolbar','args':[{}]},"
                + "{'key':'s','method':'setWorkbookOptions','args':[{'showHorizontalScrollbar':true,'showVerticalScrollbar':true}]},"
                + "{'key':'s','method':'setWorksheetOptions','args':[[{'si':1}]]},"
                + "{'key':'s','method':'setExpandBtnVisible','args':[{'visible':false}]},"
                + "{'key':'s','method':'lockSheet','args':[[0,1]]},"
                + "{'key':'s','method':'setColumnsWidth','args':[{'index':[0,2],'num':120}]},"
                + "{'key':'s','method':'setRowsHeight','args':[{'index':[3],'num':32}]}]");
    }

    @Test
    void cellStyleSendsOnlyTheSetFieldsOfAreasWithCells() {
        CellArea area = new CellArea();
        area.setR(0);
        area.setC(1);
        CellStyleInfo title = new CellStyleInfo();
        title.setHa(HorizontalAlignEnum.LEFT);
        title.setBls(Arrays.asList("l", "r"));
        title.setBlc(Collections.singletonList("#000000"));
        title.setWw(true);
        // nothing to send: no areas, an area without cells, a style without values, no sheets/columns/rows
        spread.setCellStyle(null);
        spread.setCellStyle(Arrays.asList(null, new AreasStyle(new ArrayList<>(), title),
                new AreasStyle(Collections.singletonList(area), new CellStyleInfo())));
        spread.lockSheets(new ArrayList<>());
        spread.setColumnsWidth(null, 120);
        spread.setRowsHeight(new ArrayList<>(), 32);
        // An empty client array shows that every call above was skipped, not sent with empty
        // arguments.
        assertSent("[]");
        // Only the first area is sent, because the second has a style but no cells. Style fields
        // that were not set are left out, LEFT goes out as 0, and the two border lists are grouped
        // under bl.
        spread.setCellStyle(Arrays.asList(new AreasStyle(Collections.singletonList(area), title),
                new AreasStyle(new ArrayList<>(), new CellStyleInfo().ofBkc("#FF0000"))));
        assertSent("[{'key':'s','method':'setCellStyle','args':[[{'range':[{'r':0,'c':1}],"
                + "'style':{'ha':0,'ww':true,'bl':{'bls':['l','r'],'blc':['#000000']}}}]]}]");
    }
}
