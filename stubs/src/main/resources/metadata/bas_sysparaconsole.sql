-- Stand-in for the platform's parameter console registry: one row per parameter page of a cloud or an application, and whether it is enabled ('1').
CREATE TABLE t_bas_sysparaconsole (
    fid BIGINT NOT NULL,
    fcloudid VARCHAR(100),
    fappid VARCHAR(100),
    fenabled CHAR(1) DEFAULT '1' NOT NULL
);
