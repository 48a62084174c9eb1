-- Stand-in for the platform's preset assistant data: the serial number status entries (sbs_selectedsn.snstatushead), ids as kd.scmc.sbs.common.consts.SNMainFileStatusAssistantConsts names them.
INSERT INTO t_bas_assistantdataentry (fid, fnumber, fname) VALUES
    (1101, 'PENDING_IN_INV', '待入库'),
    (1102, 'IN_INV', '在库'),
    (1103, 'PENDING_OUT_INV', '待出库'),
    (1104, 'OUT_INV', '出库'),
    (1105, 'TRANS_OUT_INV', '调拨在途');
