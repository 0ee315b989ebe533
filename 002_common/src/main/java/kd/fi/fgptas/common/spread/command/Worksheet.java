/*
 * Binds one WorksheetOptions to a sheet index. ISpreadContainer.setWorksheetOptions takes a list
 * of these, and each entry targets the sheet its index names.
 */
package kd.fi.fgptas.common.spread.command;

/**
 * worksheet设置
 */
public class Worksheet {
    /**
     * sheet页索引
     */
    private Integer si;

    /**
     * sheet页参数设置
     */
    private WorksheetOptions options;

    public Integer getSi() {
        return si;
    }

    public void setSi(Integer si) {
        this.si = si;
    }

    public WorksheetOptions getOptions() {
        return options;
    }

    public void setOptions(WorksheetOptions options) {
        this.options = options;
    }
}
