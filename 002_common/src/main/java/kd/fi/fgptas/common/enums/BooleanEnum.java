package kd.fi.fgptas.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 布尔枚举
 */
public enum BooleanEnum {

    //**枚举值名称命名：不带is */
    TRUE("1", ResManager.loadKDString("是", "BooleanEnum_0", "fi-fgptas-common")),
    FALSE("0", ResManager.loadKDString("否", "BooleanEnum_1", "fi-fgptas-common"));
    
    String code;
    String name;

    BooleanEnum(String code, String name){
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

}
