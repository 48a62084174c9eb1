package kd.mpscmm.mscommon.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the lot master-file service of the mpscmm common module, called by name
 * ("LotMainFileService"). On audit, each row of the bills' entries that carries a lot number and a
 * material gets a lot master file (bd_lot) for that lot and material, unless one exists already; on
 * unaudit, the lot master files those bills made are removed.
 */
public class LotMainFileServiceImpl {
    private static final DBRoute ROUTE = DBRoute.of("basedata");

    public void handleLotByOperate(String billtype, String operate, List<Long> billIds) {
        if ("unaudit".equals(operate)) {
            List<Object[]> params = new ArrayList<>(billIds.size());
            for (Long billId : billIds) {
                params.add(new Object[] {billtype, billId});
            }
            DB.executeBatch(ROUTE, "delete from t_bd_lot where fbilltype = ? and fbillid = ?", params);
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(billtype);
        DynamicObject[] bills = BusinessDataServiceHelper.load(billtype, "id", new QFilter[] {new QFilter("id", "in", billIds)});
        for (DynamicObject bill : bills) {
            for (IDataEntityProperty property : type.getProperties()) {
                if (!(property instanceof EntryProp) || ((EntryProp) property).getItemType().getProperty("lotnumber") == null
                        || ((EntryProp) property).getItemType().getProperty("material") == null) {
                    continue;
                }
                for (DynamicObject row : bill.getDynamicObjectCollection(property.getName())) {
                    addLot(billtype, bill.getPkValue(), row.getString("lotnumber"), row.getDynamicObject("material"));
                }
            }
        }
    }

    private static void addLot(String billtype, Object billId, String lotNumber, DynamicObject material) {
        if (lotNumber == null || lotNumber.trim().isEmpty() || material == null) {
            return;
        }
        // a bill's material may be the material's inventory information: the lot belongs to the material itself
        Object materialId = material.containsProperty("masterid")
                ? material.getDynamicObject("masterid").getPkValue() : material.getPkValue();
        try (DataSet lots = DB.queryDataSet(LotMainFileServiceImpl.class.getName(), ROUTE,
                "select fid from t_bd_lot where fnumber = ? and fmaterialid = ?", new Object[] {lotNumber, materialId})) {
            if (lots.hasNext()) {
                return;
            }
        }
        DB.execute(ROUTE, "insert into t_bd_lot (fid, fnumber, fmaterialid, fbilltype, fbillid) values (?, ?, ?, ?, ?)",
                new Object[] {DB.genLongId("t_bd_lot"), lotNumber, materialId, billtype, billId});
    }
}
