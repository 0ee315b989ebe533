/*
 * Describes a rectangular block of spreadsheet cells by its start row index, start column index,
 * row count and column count. All four are nullable boxed integers with plain getters and setters.
 * Example: r=2, c=1, rc=3, cc=2 covers rows 2 to 4 and columns 1 to 2.
 */
package kd.fi.fgptas.common.spread.command;

import java.io.Serializable;

/**
 * 单元格区域
 */
public class CellArea implements Serializable {
    /**
     * 起始行索引
     */
    private Integer r;

    /**
     * 起始列索引
     */
    private Integer c;

    /**
     * 行数
     */
    private Integer rc;

    /**
     * 列数
     */
    private Integer cc;

    public Integer getR() {
        return r;
    }

    public void setR(Integer r) {
        this.r = r;
    }

    public Integer getC() {
        return c;
    }

    public void setC(Integer c) {
        this.c = c;
    }

    public Integer getRc() {
        return rc;
    }

    public void setRc(Integer rc) {
        this.rc = rc;
    }

    public Integer getCc() {
        return cc;
    }

    public void setCc(Integer cc) {
        this.cc = cc;
    }
}
