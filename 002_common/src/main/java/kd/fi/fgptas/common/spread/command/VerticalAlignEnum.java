/*
 * Lists the three vertical alignments with the integer index that CellStyleInfo.setVa stores, 0 to
 * 2 from top to bottom, plus a display name. Each name is a MultiLangEnumBridge built from default
 * text, a resource key and a project name. getName calls loadKDString on it each time rather than
 * keeping text.
 */
package kd.fi.fgptas.common.spread.command;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * 垂直位置
 */
public enum VerticalAlignEnum {
    TOP(0, getTop()),
    Center(1, getCenter()),
    BOTTOM(2, getBottom());
    private int index;
    private MultiLangEnumBridge name;
    VerticalAlignEnum(int index, MultiLangEnumBridge name){
        this.index = index;
        this.name = name;
    }
    public int getIndex() {
        return index;
    }
    public String getName(){
        return this.name.loadKDString();
    }


    private static MultiLangEnumBridge getTop() {
        return new MultiLangEnumBridge("垂直居上", "VerticalAlignEnum_0", "fi-fgptas-common");
    }

    private static MultiLangEnumBridge getCenter() {
        return new MultiLangEnumBridge("垂直居中", "VerticalAlignEnum_1", "fi-fgptas-common");
    }

    private static MultiLangEnumBridge getBottom() {
        return new MultiLangEnumBridge("垂直居下", "VerticalAlignEnum_2", "fi-fgptas-common");
    }
}
