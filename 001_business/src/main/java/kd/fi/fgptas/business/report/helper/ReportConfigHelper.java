/*
 * Reports whether the document editing service is available, read from a JVM system property. A
 * missing property, or any value other than true in any letter case, yields false.
 */
package kd.fi.fgptas.business.report.helper;

import com.alibaba.fastjson.JSONObject;

/**
 * 财务报告配置：文档编辑服务是否可用取自配置项 fgptas.report.wps.available
 */
public class ReportConfigHelper {

    private static final String WPS_AVAILABLE = "fgptas.report.wps.available";

    public static JSONObject getWpsConfig() {
        JSONObject config = new JSONObject();
        config.put("available", Boolean.parseBoolean(System.getProperty(WPS_AVAILABLE, "false")));
        return config;
    }
}
