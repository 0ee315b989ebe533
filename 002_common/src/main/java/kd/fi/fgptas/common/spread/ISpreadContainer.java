/*
 * Declares the spreadsheet control operations: creating sheets, writing values as a list of maps,
 * and applying workbook, worksheet, lock, size and style settings. Callers build the command
 * objects Workbook, Worksheet and AreasStyle first and pass them in through the matching setters.
 */
package kd.fi.fgptas.common.spread;

import java.util.List;
import java.util.Map;

import kd.fi.fgptas.common.spread.command.AreasStyle;
import kd.fi.fgptas.common.spread.command.Workbook;
import kd.fi.fgptas.common.spread.command.Worksheet;

/**
 * 电子表格接口
 */
public interface ISpreadContainer {

    /**
     * 创建Sheet页
     * @param index
     * @param name
     * @param totalRow
     * @param totalCol
     */
    void addSheets(int index, String name, int totalRow, int totalCol);
    /**
     * 给表格赋值
     * @param parameters
     */
    void upDataValue(List<Map<String, Object>> parameters);
    /**
     * 隐藏工具栏
     */
    void closeToolbar();

    void setWorkbookOptions(Workbook workbookOptions);

    void setWorksheetOptions(List<Worksheet> worksheet);

    void setToolbarExpandBtnVisible(Boolean visible);
    /**
     * 锁定指定索引的sheet页
     * @param sheetIndexes
     */
    void lockSheets(List<Integer> sheetIndexes);

    /**
     * One width value is given for the whole list of column indexes, and setRowsHeight takes rows
     * and a height the same way.
     */
    void setColumnsWidth(List<Integer> colIndexes, int width);

    void setRowsHeight(List<Integer> rowIndexes, int height);

    void setCellStyle(List<AreasStyle> areasStyles);
}
