/*
 * Date picker service that keeps every inherited default: a modal form that returns a plain
 * string.
 */
package kd.fi.fgptas.common.report.field;

/**
 * 日期类型服务类
 **/
public class DateReportPeriodService extends AbstractReportPeriodFieldService {

    public DateReportPeriodService() {

    }

    public DateReportPeriodService(String formId, String closeCallBackKey){
        super(formId, closeCallBackKey);
    }


}
