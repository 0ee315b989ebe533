/*
 * Carries the per-sheet header visibility flags held in a Worksheet entry. Both headers start
 * visible, so a caller hides row or column headers by setting the matching flag to false.
 */
package kd.fi.fgptas.common.spread.command;

/**
 * sheet页参数设置
 */
public class WorksheetOptions {

    /**
     * 是否显示列( A B C )头，默认显示(true)，隐藏(false)
     */
    private Boolean colHeaderVisible = true;

    // 是否显示行(1 2 3)头，默认显示(true)，隐藏(false)
    private Boolean rowHeaderVisible = true;

    public Boolean getColHeaderVisible() {
        return colHeaderVisible;
    }

    public void setColHeaderVisible(Boolean colHeaderVisible) {
        this.colHeaderVisible = colHeaderVisible;
    }

    public Boolean getRowHeaderVisible() {
        return rowHeaderVisible;
    }

    public void setRowHeaderVisible(Boolean rowHeaderVisible) {
        this.rowHeaderVisible = rowHeaderVisible;
    }
}
