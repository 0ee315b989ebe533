/*
 * Data source kinds with codes "1" and "2", each with a localized label; the static
 * getValue(String) maps a stored code back to its constant.
 */
package kd.fi.fgptas.common.enums;

import kd.bos.bundle.MultiLangEnumBridge;

public enum DatasourceEnum {

    INTERFACE("1", new MultiLangEnumBridge("接口", "DatasourceEnum_0", "fi-fgptas-common")),
    TABLE("2", new MultiLangEnumBridge("实体表","DatasourceEnum_1", "fi-fgptas-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    DatasourceEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Scans the constants in declaration order; an unknown or null code returns null, because
     * equals is called on each constant's own value.
     */
    public static DatasourceEnum getValue(String value) {
        for (DatasourceEnum enums : DatasourceEnum.values()) {
            if (enums.getValue().equals(value)) {
                return enums;
            }
        }
        return null;
    }
}
