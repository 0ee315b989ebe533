/*
 * Pairs a list of cell areas with one CellStyleInfo, so one style covers several ranges;
 * ISpreadContainer.setCellStyle takes a list of these.
 */
package kd.fi.fgptas.common.spread.command;

import java.io.Serializable;
import java.util.List;

public class AreasStyle implements Serializable {
    // 操作范围
    private List<CellArea> range;
    // 单元格样式
    private CellStyleInfo style;

    public AreasStyle() {
    }

    /**
     * Keeps the given list reference rather than a copy, so later changes to that list show here.
     */
    public AreasStyle(List<CellArea> range, CellStyleInfo style) {
        this.range = range;
        this.style = style;
    }

    public List<CellArea> getRange() {
        return range;
    }

    public void setRange(List<CellArea> range) {
        this.range = range;
    }

    public CellStyleInfo getStyle() {
        return style;
    }

    public void setStyle(CellStyleInfo style) {
        this.style = style;
    }
}
