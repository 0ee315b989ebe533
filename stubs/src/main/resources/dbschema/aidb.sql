-- Stand-in for the GPT development platform's own tables and preset rows (its processes and prompts).
CREATE TABLE IF NOT EXISTS t_gai_process (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(50) NOT NULL,
    fname VARCHAR(100) NOT NULL,
    fcreateorgid BIGINT DEFAULT 0 NOT NULL,
    forgid BIGINT DEFAULT 0 NOT NULL,
    fuseorg BIGINT DEFAULT 0 NOT NULL
);

CREATE TABLE IF NOT EXISTS t_gai_prompt (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(50) NOT NULL,
    fname VARCHAR(100) NOT NULL,
    fcreateorgid BIGINT DEFAULT 0 NOT NULL,
    forgid BIGINT DEFAULT 0 NOT NULL,
    fuseorgid BIGINT DEFAULT 0 NOT NULL
);

INSERT INTO t_gai_process (fid, fnumber, fname) VALUES
    (1832646107600006144, 'FGPTAS-PROCESS-01', '附件审核对话'),
    (1845697475265356800, 'FGPTAS-PROCESS-02', '财务报告生成');

INSERT INTO t_gai_prompt (fid, fnumber, fname) VALUES
    (1842875913797133312, 'FGPTAS-PROMPT-01', '附件审核要素总结'),
    (1929681412017891328, 'FGPTAS-PROMPT-02', '图片附件要素提取'),
    (1929823745254369280, 'FGPTAS-PROMPT-03', '附件审核追问'),
    (1931249024355018752, 'FGPTAS-PROMPT-04', '图片附件审核追问');
