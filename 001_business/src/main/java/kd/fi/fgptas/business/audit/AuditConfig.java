/*
 * Holds the enabled attachment-audit configuration of one bill entity and turns it into a per-bill
 * audit record. getDataEntity loads the enabled config and caches its serialized form in the
 * fgptas app cache under auditconfig_ plus the entity number. newBillAudit reads the config
 * through getDataEntity and loads the bill. It then loads or creates the matching bill-audit
 * record, checks each config entry's rule against the bill through match, and saves the record
 * with the resulting element lists. Nothing in this class removes or refreshes a cached entry.
 */
package kd.fi.fgptas.business.audit;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.business.audit.strategy.BillAuditFactory;
import kd.fi.fgptas.business.constant.FGPTASAuditConfig;
import kd.fi.fgptas.business.constant.FGPTASBillAudit;
import kd.fi.fgptas.common.utils.SerializationUtil;

/**
 * 单据的附件审核配置：启用的审核要素配置，缓存于AppCache(fgptas)，缓存key为 auditconfig_实体标识
 */
public class AuditConfig {

    private static final String CACHE_APP = "fgptas";
    private static final String CACHE_KEY_PREFIX = "auditconfig_";

    /**
     * Entity number of the bill type: it forms the cache key, selects the config by entity object,
     * and names the entity that bills and rule conditions are loaded from.
     */
    private final String entityNumber;

    public AuditConfig(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * @return 启用的审核配置，未配置时为null
     */
    public DynamicObject getDataEntity() {
        IAppCache cache = AppCache.get(CACHE_APP);
        String cacheKey = CACHE_KEY_PREFIX + entityNumber;
        MainEntityType type = EntityMetadataCache.getDataEntityType(FGPTASAuditConfig.ENTITY_NAME);
        // A cache hit skips the database and is rebuilt against the config entity's metadata. A
        // missing config is never cached, so each call for an unconfigured entity queries again.
        String cached = cache.get(cacheKey, String.class);
        if (cached != null) {
            return SerializationUtil.fromDynamicString(cached, type);
        }
        // Only a config for this entity whose enable flag equals "1" is taken.
        DynamicObject config = BusinessDataServiceHelper.loadSingle(FGPTASAuditConfig.ENTITY_NAME, new QFilter[]{
                new QFilter(FGPTASAuditConfig.ENTITY_OBJECT, "=", entityNumber),
                new QFilter(FGPTASAuditConfig.ENABLE, "=", "1")});
        if (config != null) {
            cache.put(cacheKey, SerializationUtil.toDynamicObjectJson(config));
        }
        return config;
    }

    /**
     * 生成或刷新单据的附件审核记录：按分录规则匹配单据，文本类要素写入element，图片类写入ocr_element，
     * 无匹配分录时为配置错误
     *
     * @param billPK 单据主键
     * @return 单据主键 -> 单据审核主键
     */
    public Map<Object, Object> newBillAudit(Object billPK) {
        DynamicObject config = getDataEntity();
        if (config == null) {
            throw new KDException(new ErrorCode("fgptas.audit.no_config", String.format(ResManager.loadKDString(
                    "%s没有启用的附件审核配置。", "AuditConfig_0", "fi-fgptas-business"), entityNumber)));
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billPK, entityNumber);
        if (bill == null) {
            throw new KDException(new ErrorCode("fgptas.audit.no_bill", String.format(ResManager.loadKDString(
                    "单据%s不存在。", "AuditConfig_2", "fi-fgptas-business"), billPK)));
        }
        // An existing audit record for the same entity and bill is reused, so repeated calls
        // refresh one record instead of adding rows. A newly created record starts with NEW
        // runtime and OCR status.
        DynamicObject billAudit = BusinessDataServiceHelper.loadSingle(FGPTASBillAudit.ENTITY_NAME, new QFilter[]{
                new QFilter(FGPTASBillAudit.ENTITY_OBJECT, "=", entityNumber),
                new QFilter(FGPTASBillAudit.ENTITY_ID, "=", billPK)});
        if (billAudit == null) {
            billAudit = BusinessDataServiceHelper.newDynamicObject(FGPTASBillAudit.ENTITY_NAME);
            // The entity object reference is set by loading the bos_entityobject record whose
            // primary key is the entity number.
            billAudit.set(FGPTASBillAudit.ENTITY_OBJECT, BusinessDataServiceHelper.loadSingle(entityNumber, "bos_entityobject"));
            billAudit.set(FGPTASBillAudit.ENTITY_ID, billPK);
            billAudit.set(FGPTASBillAudit.RUNTIME_STATUS, FGPTASAuditStatus.NEW.getKey());
            billAudit.set(FGPTASBillAudit.OCR_STATUS, OcrStatus.NEW.getKey());
        }
        List<String> elements = new ArrayList<>();
        List<String> ocrElements = new ArrayList<>();
        // Entries whose rule does not match the bill are skipped. A matching entry whose file type
        // equals BillAuditFactory.IMAGE goes to the OCR list and every other one to the text list,
        // both keeping config order.
        for (DynamicObject entry : config.getDynamicObjectCollection(FGPTASAuditConfig.Entry.ENTRYENTITY)) {
            if (!match(entry.getString(FGPTASAuditConfig.Entry.RULE_BE), billPK)) {
                continue;
            }
            if (BillAuditFactory.IMAGE.equals(entry.getString(FGPTASAuditConfig.Entry.FILE_TYPE))) {
                ocrElements.add(entry.getString(FGPTASAuditConfig.Entry.ELEMENT));
            } else {
                elements.add(entry.getString(FGPTASAuditConfig.Entry.ELEMENT));
            }
        }
        String status = billAudit.getString(FGPTASBillAudit.RUNTIME_STATUS);
        // With no matching entry the record is marked as a config error. A later call that does
        // find matches resets a config-error record to NEW and leaves any other status as it was.
        // Example: a record in FGPTAS_CONFIG_ERROR that now matches one text element becomes NEW.
        if (elements.isEmpty() && ocrElements.isEmpty()) {
            billAudit.set(FGPTASBillAudit.RUNTIME_STATUS, FGPTASAuditStatus.FGPTAS_CONFIG_ERROR.getKey());
        } else if (FGPTASAuditStatus.FGPTAS_CONFIG_ERROR.getKey().equals(status)) {
            billAudit.set(FGPTASBillAudit.RUNTIME_STATUS, FGPTASAuditStatus.NEW.getKey());
        }
        // The bill number is read from whichever bill field the config names in its bill-number
        // key.
        billAudit.set(FGPTASBillAudit.BILL_NO, bill.getString(config.getString(FGPTASAuditConfig.BILL_NO_KEY)));
        // Elements are joined with newlines; with no elements the field becomes an empty string.
        billAudit.set(FGPTASBillAudit.ELEMENT, String.join("\n", elements));
        billAudit.set(FGPTASBillAudit.OCR_ELEMENT, String.join("\n", ocrElements));
        Object modifyTime = config.get(FGPTASAuditConfig.MODIFY_TIME);
        // Records the config's modify time, falling back to the current time when the config has
        // none.
        billAudit.set(FGPTASBillAudit.CONFIG_TIME, modifyTime == null ? new Date() : modifyTime);
        // The primary key is read from the saved object, because a newly created record only gets
        // its key during the save.
        DynamicObject saved = SaveServiceHelper.save(new DynamicObject[]{billAudit})[0];
        Map<Object, Object> result = new HashMap<>(1);
        result.put(billPK, saved.getPkValue());
        return result;
    }

    /**
     * 单据是否满足分录的规则条件，未设置条件时满足
     */
    private boolean match(String ruleCondition, Object billPK) {
        // A blank rule matches every bill.
        if (StringUtils.isBlank(ruleCondition)) {
            return true;
        }
        // The rule is a JSON FilterCondition built against the bill entity's metadata. It matches
        // when a row with this bill's id also satisfies the built filter, so each non-blank rule
        // costs one existence query.
        FilterCondition condition = SerializationUtils.fromJsonString(ruleCondition, FilterCondition.class);
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), condition);
        builder.buildFilter(false);
        return QueryServiceHelper.exists(entityNumber, new QFilter[]{new QFilter("id", "=", billPK), builder.getQFilter()});
    }
}
