-- Stand-in for the balance service's update log (read by kd.bos.bal.util.BalQuery): which balance row each bill entry updated.
CREATE TABLE t_bal_updateinfo (
    fbalancetype VARCHAR(100) NOT NULL,
    fbilltype VARCHAR(100) NOT NULL,
    fbillid BIGINT NOT NULL,
    fentryid BIGINT NOT NULL,
    fbalid BIGINT NOT NULL,
    fbaseqty DECIMAL(23, 10) DEFAULT 0 NOT NULL
);
