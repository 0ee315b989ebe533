/*
 * Before the upgrade SQL runs, replaces three preset rows of t_fgptas_skill and their localized
 * names in t_fgptas_skill_l. The new skill rows have fcreateorgid and forgid set to the tenant's
 * root organisation id. All statements run on the fi route inside one new transaction, in this
 * order: delete the three skills, reinsert them with the root id formatted into each INSERT
 * template, then delete and reinsert the six name rows. Any Throwable marks the transaction for
 * rollback and comes back as a failed UpgradeResult instead of being thrown.
 */
package kd.fi.fgptas.upgradeservice;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class GPTSkillUpgradeServiceImpl implements IUpgradeService {
    private final Log log = LogFactory.getLog(GPTSkillUpgradeServiceImpl.class);

    /**
     * Deletes exactly the fids used by INSERT_SKILL_1 to 3, so running delete then insert again
     * still leaves one row per id.
     */
    private static final String DELETE_SKILL = "DELETE FROM t_fgptas_skill WHERE FID IN ( 1908788265540926464,1908785334930388992,1908778201568524288);";

    /**
     * Each INSERT template has two %s placeholders, filled in order for fcreateorgid and forgid.
     * fid, fmasterid and fsourcedataid all carry the same id.
     */
    private static final String INSERT_SKILL_1 = "INSERT INTO t_fgptas_skill (fid, fnumber, fname, fstatus, fcreatorid, fmodifierid, fenable, fcreatetime, fmodifytime, fmasterid, fcreateorgid, forgid, fctrlstrategy, fsourcedataid, fbitindex, fsourcebitindex, fskilltype, fcustomplugin, fdescription, fgpttaskid, fformmetaid, finteractionmode, fskillicon, fconfigformmetaid, fpreset) VALUES (1908788265540926464, 'FGPTAS-SKILL-000003', '财务报告生成', 'A', 13466739, 13466739, '1', {ts'2024-03-18  00:00:00'}, {ts'2024-03-18  00:00:00'}, 1908788265540926464, %s, %s, '5', 1908788265540926464, 3, 3, 'FINANCIAL_REPORTS', ' ', '灵活生成多样化财务报告，通过解读文本、数据、图表，提供高价值数据洞察分析辅助决策。', 1845697475265356800, ' ', 'SIDEBAR', '/icons/pc/entrance/gzlfw_alj_48_48.png', '3KZO46447HMA', '1');";
    /**
     * fbitindex and fsourcebitindex run 3, 2, 1 across the three templates, matching the trailing
     * number of each fnumber.
     */
    private static final String INSERT_SKILL_2 = "INSERT INTO t_fgptas_skill (fid, fnumber, fname, fstatus, fcreatorid, fmodifierid, fenable, fcreatetime, fmodifytime, fmasterid, fcreateorgid, forgid, fctrlstrategy, fsourcedataid, fbitindex, fsourcebitindex, fskilltype, fcustomplugin, fdescription, fgpttaskid, fformmetaid, finteractionmode, fskillicon, fconfigformmetaid, fpreset) VALUES (1908785334930388992, 'FGPTAS-SKILL-000002', '财务指标分析', 'A', 13466739, 13466739, '1', {ts'2024-03-18  00:00:00'}, {ts'2024-03-18  00:00:00'}, 1908785334930388992, %s, %s, '5', 1908785334930388992, 2, 2, 'INDEX_ANALYSIS', ' ', '综合运用趋势分析、变动分析、杜邦分析等财务分析方法，以对话方式洞察问题并由GPT助手给出专业建议。', 1827455771114348544, ' ', 'SIDEBAR', '/icons/pc/entrance/gyly_xsjmb_48_48.png', '3PBJL50ZEOV4', '1');";
    /**
     * This fgpttaskid is the row AuditProcessUpgradeServiceImpl updates. INSERT_SKILL_1's
     * fgpttaskid is the row ReportProcessUpgradeServiceImpl updates.
     */
    private static final String INSERT_SKILL_3 = "INSERT INTO t_fgptas_skill (fid, fnumber, fname, fstatus, fcreatorid, fmodifierid, fenable, fcreatetime, fmodifytime, fmasterid, fcreateorgid, forgid, fctrlstrategy, fsourcedataid, fbitindex, fsourcebitindex, fskilltype, fcustomplugin, fdescription, fgpttaskid, fformmetaid, finteractionmode, fskillicon, fconfigformmetaid, fpreset) VALUES (1908778201568524288, 'FGPTAS-SKILL-000001', '附件审核', 'A', 13466739, 13466739, '1', {ts'2024-03-18  00:00:00'}, {ts'2024-03-18  00:00:00'}, 1908778201568524288, %s, %s, '5', 1908778201568524288, 1, 1, 'ATTACHMENT_REVIEW', ' ', '按财务审核要求提炼总结附件关键信息，支持对附件连续追问，提升共享审核人员的作业效率。', 1832646107600006144, ' ', 'SIDEBAR', '/icons/pc/entrance/rzgl_htzq_48_48.png', '3OSUKNGWE0K9', '1');";
    /**
     * Clears the localized names of the same three fids so that INSERT_SKILL_L can recreate them
     * without leaving extra rows.
     */
    private static final String DELETE_SKILL_L = "DELETE FROM t_fgptas_skill_l WHERE FID IN ( 1908788265540926464,1908785334930388992,1908778201568524288);";
    /**
     * Six newline-separated statements, one zh_CN and one zh_TW name per skill, all sent in one
     * DB.execute call. The fpkid values are fixed literals and are not derived from fid.
     */
    private static final String INSERT_SKILL_L = "INSERT INTO t_fgptas_skill_l (fpkid, fid, flocaleid, fname) VALUES ('4+FS/3/WB/L6', 1908778201568524288, 'zh_CN', '附件审核');\nINSERT INTO t_fgptas_skill_l (fpkid, fid, flocaleid, fname) VALUES ('4+FS/3/WB/L7', 1908778201568524288, 'zh_TW', '附件審核');\nINSERT INTO t_fgptas_skill_l (fpkid, fid, flocaleid, fname) VALUES ('4+FTB28KD/JN', 1908785334930388992, 'zh_CN', '财务指标分析');\nINSERT INTO t_fgptas_skill_l (fpkid, fid, flocaleid, fname) VALUES ('4+FTB28KD/JO', 1908785334930388992, 'zh_TW', '財務指標分析');\nINSERT INTO t_fgptas_skill_l (fpkid, fid, flocaleid, fname) VALUES ('4+FTWF2MFGT9', 1908788265540926464, 'zh_CN', '财务报告生成');\nINSERT INTO t_fgptas_skill_l (fpkid, fid, flocaleid, fname) VALUES ('4+FTWF2MFGT=', 1908788265540926464, 'zh_TW', '財務報告生成');";

    /**
     * Reports success only if every statement in the transaction completes without throwing.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        // 声明一个事务
        try(TXHandle h = TX.requiresNew("fgptas_gpt_sill_upgrade")) {
            // The inner try returns from inside the try-with-resources, so the handle is still
            // closed after markRollback on the failure path.
            try {
                // 获取租户默认root组织ID
                long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
                // 先删除原未赋组织的记录
                DB.execute(DBRoute.of("fi"), DELETE_SKILL, new Object[0]);
                // 用默认的root组织ID补全之前预设数据的组织字段
                DB.execute(DBRoute.of("fi"), String.format( INSERT_SKILL_1, rootOrgId, rootOrgId), new Object[0]);
                // Each template gets the root id twice, once per org column: a root id of 100
                // turns "%s, %s" into "100, 100".
                DB.execute(DBRoute.of("fi"), String.format( INSERT_SKILL_2, rootOrgId, rootOrgId), new Object[0]);
                DB.execute(DBRoute.of("fi"), String.format( INSERT_SKILL_3, rootOrgId, rootOrgId), new Object[0]);
                // 删除原来多语言数据
                DB.execute(DBRoute.of("fi"), DELETE_SKILL_L, new Object[0]);
                // 多语言数据脚本
                DB.execute(DBRoute.of("fi"), INSERT_SKILL_L, new Object[0]);
            } catch (Throwable e) {
                // Catching Throwable turns errors as well as exceptions into a failed result. The
                // rollback mark covers the deletes that already ran.
                h.markRollback();
                result.setErrorInfo(e.getMessage());
                result.setLog("fgptas gpt sill upgrade fail!");
                result.setSuccess(false);
                return result;
            }
        }
        // Reached only when no statement threw.
        result.setLog("fgptas gpt sill upgrade success!");
        result.setSuccess(true);
        return result;
    }
}
