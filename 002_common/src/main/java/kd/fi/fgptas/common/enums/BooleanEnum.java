/*
 * Two-valued flag with code "1" for TRUE and "0" for FALSE, each paired with a localized label.
 */
package kd.fi.fgptas.common.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * 布尔枚举
 */
public enum BooleanEnum {

    //**枚举值名称命名：不带is */
    TRUE("1", new MultiLangEnumBridge("是", "BooleanEnum_0", "fi-fgptas-common")),
    FALSE("0", new MultiLangEnumBridge("否", "BooleanEnum_1", "fi-fgptas-common"));
    
    String code;
    MultiLangEnumBridge name;

    BooleanEnum(String code, MultiLangEnumBridge name){
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /**
     * The label is loaded through the bridge on every call rather than stored as text.
     */
    public String getName() {
        return name.loadKDString();
    }

}
