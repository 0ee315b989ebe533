/*
 * Scheduled task that reruns pending bill audits. It takes the audit ids that RetryOrmHelper.query
 * returns for the job parameters and looks up each fgptas_billaudit row's entity number and id.
 * For valid rows it calls BillAuditHelper.gptCallSync synchronously. Rows that are missing, or
 * that have a blank entity number or a zero id, have their retry info deleted. A failed rerun is
 * only logged, and the loop moves on to the next id.
 */
package kd.fi.fgptas.business.audit.schedule;

import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;
import kd.fi.fgptas.business.audit.helper.RetryOrmHelper;

import org.apache.commons.lang3.math.NumberUtils;

public class RetryBillAuditTask extends AbstractTask {

	private static final Log log = LogFactory.getLog(RetryBillAuditTask.class);

	@Override
	public void execute(RequestContext context, Map<String, Object> params) throws KDException {
		Set<Long> billAudits = RetryOrmHelper.query(params);
		for (Long billAuditPK : billAudits) {
			DynamicObject obj = QueryServiceHelper.queryOne("fgptas_billaudit", "entityobject,entityid",
					new QFilter("id", "=", billAuditPK).toArray());
			if (obj == null) {
				log.error("Bill audit " + billAuditPK + " is not exist and delete the retry info!");
				RetryOrmHelper.delete(billAuditPK);
				continue;
			}

			String entityNumber = obj.getString("entityobject");
			long entityId = obj.getLong("entityid");

			if (StringUtils.isBlank(entityNumber) || entityId == 0) {
				log.error(String.format("Bill audit [%s_%s_%s] is invalid and delete the retry info!",
						billAuditPK, entityNumber, entityId));
				RetryOrmHelper.delete(billAuditPK);
				continue;
			}

			// If timeoutSeconds is absent, the concatenation yields the string "null" and toInt
			// falls back to -1, while "30" gives 30.
			int timeoutSeconds = NumberUtils.toInt(params.get("timeoutSeconds") + "", -1);
			try {
				BillAuditHelper.gptCallSync(entityNumber, entityId, false, true, timeoutSeconds);
			} catch (Exception ex) {
				log.error("Bill audit " + billAuditPK, ex);
			}
		}
	}
}
