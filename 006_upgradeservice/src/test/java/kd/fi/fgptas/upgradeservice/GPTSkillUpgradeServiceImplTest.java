/*
 * Checks the skill upgrade that runs before the SQL in the fi database. It must replace the preset
 * skills and their localized names with rows on root org 100000, or, when one statement fails,
 * leave both tables exactly as they were. Before each test the upgrade scenario is loaded and an
 * old skill with one zh_CN name row is added.
 */
package kd.fi.fgptas.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Databases;
import kd.bos.host.Tenant;
import kd.bos.service.upgrade.UpgradeResult;

class GPTSkillUpgradeServiceImplTest {

    @BeforeEach
    void oldSkill() {
        Tenant.load(Paths.get("../example/scenarios/upgrade.json"));
        // The old skill reuses an id the upgrade writes (1908778201568524288), with fname "old"
        // and no org, so the tests can tell replacement from duplication.
        DB.execute(DBRoute.of("fi"), "insert into t_fgptas_skill (fid, fnumber, fname) values (1908778201568524288, 'FGPTAS-SKILL-000001', 'old')");
        DB.execute(DBRoute.of("fi"), "insert into t_fgptas_skill_l (fpkid, fid, flocaleid, fname) values ('OLD', 1908778201568524288, 'zh_CN', 'old')");
    }

    private static String rows(String sql) {
        return Databases.query("fi", sql).toString();
    }

    @Test
    void skillsAndNamesReplacedWithTheRootOrg() {
        assertTrue(new GPTSkillUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "fi", "a.sql").isSuccess());
        assertEquals("[{fid=1908778201568524288, fname=附件审核, fcreateorgid=100000, forgid=100000}, "
                + "{fid=1908785334930388992, fname=财务指标分析, fcreateorgid=100000, forgid=100000}, "
                + "{fid=1908788265540926464, fname=财务报告生成, fcreateorgid=100000, forgid=100000}]",
                rows("select fid, fname, fcreateorgid, forgid from t_fgptas_skill order by fid"));
        // Every skill ends with exactly two name rows; had the 'OLD' row survived, skill
        // 1908778201568524288 would count three.
        assertEquals("[{fid=1908778201568524288, n=2}, {fid=1908785334930388992, n=2}, {fid=1908788265540926464, n=2}]",
                rows("select fid, count(*) n from t_fgptas_skill_l group by fid order by fid"));
        // One name row, fetched by its fixed key, must hold the traditional-Chinese text 附件審核.
        assertEquals("[{fname=附件審核}]", rows("select fname from t_fgptas_skill_l where fpkid = '4+FS/3/WB/L7'"));
    }

    @Test
    void failingStatementRollsEverythingBack() {
        // A name row preloaded under key '4+FS/3/WB/L6' but on fid 1 collides with a row the
        // upgrade writes, so one of its statements fails.
        DB.execute(DBRoute.of("fi"), "insert into t_fgptas_skill_l (fpkid, fid, flocaleid, fname) values ('4+FS/3/WB/L6', 1, 'zh_CN', 'other')");
        UpgradeResult result = new GPTSkillUpgradeServiceImpl().beforeExecuteSqlWithResult("1", "1", "fi", "a.sql");
        assertFalse(result.isSuccess());
        // The error text must name the colliding key.
        assertTrue(result.getErrorInfo().contains("4+FS/3/WB/L6"));
        // After the failure the old skill is untouched (fname "old", forgid 0), and the name table
        // still holds only the two preloaded rows, so nothing the upgrade wrote remains.
        assertEquals("[{fid=1908778201568524288, fname=old, forgid=0}]", rows("select fid, fname, forgid from t_fgptas_skill"));
        assertEquals("[{fpkid=4+FS/3/WB/L6, fid=1}, {fpkid=OLD, fid=1908778201568524288}]",
                rows("select fpkid, fid from t_fgptas_skill_l order by fpkid"));
    }
}
