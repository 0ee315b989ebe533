/*
 * Lists three horizontal alignment options, each pairing the numeric code used by the spreadsheet
 * style fields (0 left, 1 center, 2 right) with a localized display name.
 */
package kd.fi.fgptas.common.spread.command;

import kd.bos.bundle.MultiLangEnumBridge;

public enum HorizontalAlignEnum {
    LEFT(0, getLeft()),
    Center(1, getCenter()),
    RIGHT(2, getRight());
    private int index;
    private MultiLangEnumBridge name;
    HorizontalAlignEnum(int index, MultiLangEnumBridge name){
        this.index = index;
        this.name = name;
    }
    public int getIndex() {
        return index;
    }
    public String getName(){
        // The text is loaded through the bridge on each call, so it follows the current language.
        return this.name.loadKDString();
    }

    private static MultiLangEnumBridge getLeft() {
        // Each bridge holds the default text, a resource key and the resource project used for
        // lookup.
        return new MultiLangEnumBridge("水平居左", "HorizontalAlignEnum_0", "fi-fgptas-common");
    }

    private static MultiLangEnumBridge getCenter() {
        return new MultiLangEnumBridge("水平居中", "HorizontalAlignEnum_1", "fi-fgptas-common");
    }

    private static MultiLangEnumBridge getRight() {
        return new MultiLangEnumBridge("水平居右", "HorizontalAlignEnum_2", "fi-fgptas-common");
    }
}
