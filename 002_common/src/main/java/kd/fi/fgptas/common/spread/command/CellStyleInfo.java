/*
 * Holds one cell style as plain serializable fields whose names follow the control's style
 * attribute names. Unset fields stay null, except the two alignment ints, which stay at -1. setVa
 * and setHa take enum constants but store only each constant's integer index.
 */
package kd.fi.fgptas.common.spread.command;

import java.io.Serializable;
import java.util.List;

/**
 * 单元格样式，字段名即控件样式属性名
 */
public class CellStyleInfo implements Serializable {
    // 边框
    private List<String> bls;

    // 边框颜色
    private List<String> blc;
    // 背景颜色
    private String bkc;
    // 字体颜色
    private String frc;
    // 格式化
    private String fm;
    // 文本垂直对齐方式， 0(上)  1(中)  2(下)  -1
    private int va = -1;
    // 文本水平对齐方式， 0(左)  1(中)  2(右)  -1
    private int ha = -1;
    // 是否锁定
    private Boolean l = null;
    // 是否换行
    private Boolean ww = null;
    // 缩小字体填充
    private Boolean stf = null;
    // 缩进
    private Integer ti;
    private String f;

    public List<String> getBls() {
        return bls;
    }

    public void setBls(List<String> bls) {
        this.bls = bls;
    }

    public List<String> getBlc() {
        return blc;
    }

    public void setBlc(List<String> blc) {
        this.blc = blc;
    }

    public String getBkc() {
        return bkc;
    }

    public void setBkc(String bkc) {
        this.bkc = bkc;
    }

    /**
     * Same as setBkc but returns this so calls chain, e.g. new CellStyleInfo().ofBkc(a).ofFrc(b)
     * sets both colors in one expression.
     */
    public CellStyleInfo ofBkc(String bkc) {
        this.bkc = bkc;
        return this;
    }

    public String getFrc() {
        return frc;
    }

    public void setFrc(String frc) {
        this.frc = frc;
    }

    public CellStyleInfo ofFrc(String frc) {
        this.frc = frc;
        return this;

    }

    public String getFm() {
        return fm;
    }

    public void setFm(String fm) {
        this.fm = fm;
    }

    /**
     * Returns -1 until setVa is called, since no VerticalAlignEnum constant has index -1.
     */
    public int getVa() {
        return va;
    }

    /**
     * Stores va.getIndex(), e.g. Center becomes 1; a null argument throws NullPointerException.
     */
    public void setVa(VerticalAlignEnum va) {
        this.va = va.getIndex();
    }

    public int getHa() {
        return ha;
    }

    /**
     * Stores the constant's index like setVa, and also throws NullPointerException on null.
     */
    public void setHa(HorizontalAlignEnum ha) {
        this.ha = ha.getIndex();
    }

    /**
     * Maps an unset lock flag to false, so callers never get null here.
     */
    public Boolean isL() {
        if (l == null) {
            return false;
        }
        return l;
    }

    public void setL(Boolean l) {
        this.l = l;
    }

    /**
     * Returns the stored flag as is, which is null until setWw is called.
     */
    public Boolean isWw() {
        return ww;
    }

    public void setWw(Boolean ww) {
        this.ww = ww;
    }

    public Boolean isStf() {
        return stf;
    }

    public void setStf(Boolean stf) {
        this.stf = stf;
    }

    public Integer getTi() {
        return ti;
    }

    public void setTi(Integer ti) {
        this.ti = ti;
    }

    public String getF() {
        return f;
    }

    public void setF(String f) {
        this.f = f;
    }
}
