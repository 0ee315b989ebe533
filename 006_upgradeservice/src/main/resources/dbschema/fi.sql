-- GPT财务助手技能
CREATE TABLE IF NOT EXISTS t_fgptas_skill (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(30) DEFAULT ' ' NOT NULL,
    fname VARCHAR(100) DEFAULT ' ' NOT NULL,
    fstatus CHAR(1) DEFAULT ' ' NOT NULL,
    fcreatorid BIGINT DEFAULT 0 NOT NULL,
    fmodifierid BIGINT DEFAULT 0 NOT NULL,
    fenable CHAR(1) DEFAULT '1' NOT NULL,
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP,
    fmasterid BIGINT DEFAULT 0 NOT NULL,
    fcreateorgid BIGINT DEFAULT 0 NOT NULL,
    forgid BIGINT DEFAULT 0 NOT NULL,
    fctrlstrategy CHAR(1) DEFAULT ' ' NOT NULL,
    fsourcedataid BIGINT DEFAULT 0 NOT NULL,
    fbitindex INT DEFAULT 0 NOT NULL,
    fsourcebitindex INT DEFAULT 0 NOT NULL,
    fskilltype VARCHAR(50) DEFAULT ' ' NOT NULL,
    fcustomplugin VARCHAR(200) DEFAULT ' ' NOT NULL,
    fdescription VARCHAR(500) DEFAULT ' ' NOT NULL,
    fgpttaskid BIGINT DEFAULT 0 NOT NULL,
    fformmetaid VARCHAR(50) DEFAULT ' ' NOT NULL,
    finteractionmode VARCHAR(50) DEFAULT ' ' NOT NULL,
    fskillicon VARCHAR(200) DEFAULT ' ' NOT NULL,
    fconfigformmetaid VARCHAR(50) DEFAULT ' ' NOT NULL,
    fpreset CHAR(1) DEFAULT '0' NOT NULL
);

-- GPT财务助手技能多语言
CREATE TABLE IF NOT EXISTS t_fgptas_skill_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT DEFAULT 0 NOT NULL,
    flocaleid VARCHAR(36) DEFAULT ' ' NOT NULL,
    fname VARCHAR(100) DEFAULT ' ' NOT NULL
);
