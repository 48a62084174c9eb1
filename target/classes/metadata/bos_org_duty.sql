-- Stand-in for the org service's duties and business relations (read by kd.bos.servicehelper.org.OrgUnitServiceHelper).
-- t_org_duty: each duty (view type, e.g. "05" inventory) an org holds.
CREATE TABLE t_org_duty (
    forgid BIGINT NOT NULL,
    fviewtype VARCHAR(20) NOT NULL
);
-- t_org_bizrelation: an org of one view type related to an org of another (e.g. sales "10" -> inventory "05").
CREATE TABLE t_org_bizrelation (
    forgid BIGINT NOT NULL,
    ffromviewtype VARCHAR(20) NOT NULL,
    ftoorgid BIGINT NOT NULL,
    ftoviewtype VARCHAR(20) NOT NULL
);
