-- Stand-in for the platform's user settings store (kd.bos.servicehelper.user.UserConfigServiceHelper): one text setting per user and key.
CREATE TABLE t_bas_usersetting (
    fuserid BIGINT NOT NULL,
    fkey VARCHAR(100) NOT NULL,
    fsetting VARCHAR(4000)
);
