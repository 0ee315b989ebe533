/*
 * Holds workbook-wide display options passed to ISpreadContainer.setWorkbookOptions. Both
 * scrollbars default to true, so only flags a caller sets differ. The fields are Boolean, so a
 * setter can also store null.
 */
package kd.fi.fgptas.common.spread.command;

/**
 * workbook设置
 */
public class Workbook {
    /**
     * 是否显示底部横向滚动条
     */
    private Boolean showHorizontalScrollbar = true;

    /**
     * 是否显示右侧纵向滚动条
     */
    private Boolean showVerticalScrollbar = true;

    public Boolean getShowHorizontalScrollbar() {
        return showHorizontalScrollbar;
    }

    public void setShowHorizontalScrollbar(Boolean showHorizontalScrollbar) {
        this.showHorizontalScrollbar = showHorizontalScrollbar;
    }

    public Boolean getShowVerticalScrollbar() {
        return showVerticalScrollbar;
    }

    public void setShowVerticalScrollbar(Boolean showVerticalScrollbar) {
        this.showVerticalScrollbar = showVerticalScrollbar;
    }
}
