package kd.fi.fgptas.common.constant;

/**
 * 财务报告常量
 */
public class ReportConstants {

    /**
     * 卡片视图回调事件类型
     */
    public enum CallBackType {
        // 卡片视图返回选中数据，执行对应操作
        EVENT_OPERATE
    }
}
