-- Stand-in for the BOTP link store (read by kd.bos.servicehelper.botp.BFTrackerServiceHelper): one row per pushed entry row, source -> target.
CREATE TABLE t_botp_link (
    fsbilltype VARCHAR(100) NOT NULL,
    fsentrykey VARCHAR(100) NOT NULL,
    fsbillid BIGINT NOT NULL,
    fsentryid BIGINT NOT NULL,
    ftbilltype VARCHAR(100) NOT NULL,
    ftentrykey VARCHAR(100) NOT NULL,
    ftbillid BIGINT NOT NULL,
    ftentryid BIGINT NOT NULL
);
