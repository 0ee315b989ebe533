/*
 * Keeps one retry row per bill-audit record in fgptas_billaudit_retry, keyed by the audit's
 * primary key. insert and save both end in record, which loads or creates the row, copies four
 * status fields from the audit and stamps the retry time. delete removes the row for an audit key,
 * and query returns every recorded audit key.
 */
package kd.fi.fgptas.business.audit.helper;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 附件审核重试记录，每个单据审核一条
 */
public class RetryOrmHelper {

    private static final String ENTITY_NAME = "fgptas_billaudit_retry";
    private static final String BILL_AUDIT_ID = "billauditid";
    private static final String[] STATUS_FIELDS = {"billno", "runtimestatus", "ocr_status", "ocr_error"};

    /**
     * 按查询结果(不含主键)记录，通过单据编号定位单据审核
     */
    public static void insert(DynamicObject billAudit) {
        // insert takes an audit object that lacks its primary key, so it looks the id up by bill
        // number. When no audit has that number, nothing is recorded.
        if (billAudit == null) {
            return;
        }
        DynamicObject one = QueryServiceHelper.queryOne("fgptas_billaudit", "id",
                new QFilter("billno", "=", billAudit.getString("billno")).toArray());
        if (one != null) {
            record(one.get("id"), billAudit);
        }
    }

    public static void save(DynamicObject billAudit) {
        record(billAudit.getPkValue(), billAudit);
    }

    /**
     * Loading the row before creating one keeps a single row per audit. A repeated call overwrites
     * the copied status fields and the retry time.
     */
    private static void record(Object billAuditPk, DynamicObject billAudit) {
        DynamicObject retry = BusinessDataServiceHelper.loadSingle(ENTITY_NAME,
                new QFilter(BILL_AUDIT_ID, "=", billAuditPk).toArray());
        if (retry == null) {
            retry = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            retry.set(BILL_AUDIT_ID, billAuditPk);
        }
        for (String field : STATUS_FIELDS) {
            retry.set(field, billAudit.get(field));
        }
        retry.set("retrytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{retry});
    }

    public static void delete(Object billAuditPk) {
        DeleteServiceHelper.delete(ENTITY_NAME, new QFilter(BILL_AUDIT_ID, "=", billAuditPk).toArray());
    }

    /**
     * @param params 调度参数
     * @return 需要重试的单据审核主键
     */
    public static Set<Long> query(Map<String, Object> params) {
        Set<Long> billAudits = new LinkedHashSet<>();
        // All retry rows are read with no filter. The linked set keeps query order and drops
        // repeated keys.
        for (DynamicObject retry : QueryServiceHelper.query(ENTITY_NAME, BILL_AUDIT_ID, null)) {
            billAudits.add(retry.getLong(BILL_AUDIT_ID));
        }
        return billAudits;
    }
}
