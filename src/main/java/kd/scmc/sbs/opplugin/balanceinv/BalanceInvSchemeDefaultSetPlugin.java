/*
 * Makes each selected balance scheme the default for its inventory organisation. Fields needed
 * later are loaded in onPreparePropertys, and BalanceInvSchemeDefaultValidator checks the request.
 * Inside the operation transaction the plugin collects the organisations and finds every scheme
 * already marked default for them. It then writes one SQL batch that first clears those flags and
 * then sets the selected schemes to "1".
 */
package kd.scmc.sbs.opplugin.balanceinv;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.sbs.validator.balanceinv.BalanceInvSchemeDefaultValidator;

/**
 * 方案设为默认插件
 */
public class BalanceInvSchemeDefaultSetPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        e.getFieldKeys().add("number");
        e.getFieldKeys().add("balanceinvorg");
        e.getFieldKeys().add("isdefault");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new BalanceInvSchemeDefaultValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        // A set, so several selected schemes of one organisation put it into the query only once.
        Set<Long> invOrgIds = new HashSet<>(dataEntities.length);
        List<Object[]> paramList = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            // 将关联的其他方案取消默认
            Long invOrgId = dataEntity.getDynamicObject("balanceinvorg").getLong("id");
            invOrgIds.add(invOrgId);

            // 将当前方案设置为默认
            paramList.add(new Object[]{"1", dataEntity.getPkValue()});
        }

        // 查询出需要取消默认的单据
        if (!invOrgIds.isEmpty()) {
            // Example: setting scheme A of org 1 while B of org 1 is default gives [("1",A)] from
            // the loop; the query returns B, so the batch becomes [("0",B),("1",A)]. If A was
            // already default, its "0" row is also added at the front and its "1" row still runs
            // last.
            QFilter qFilter = new QFilter("balanceinvorg", "in", invOrgIds)
                    .and("isdefault", "=", "1");
            DynamicObjectCollection schemes = QueryServiceHelper.query("balanceinv_scheme", "id", qFilter.toArray());
            for (DynamicObject scheme : schemes) {
                // These "0" rows go before the "1" rows, and the batch runs in list order, so a
                // scheme set as default again keeps its "1".
                paramList.add(0, new Object[]{"0", scheme.getLong("id")});
            }
        }

        if (!paramList.isEmpty()) {
            String dbKey = MetadataServiceHelper.getDataEntityType("balanceinv_scheme").getDBRouteKey();
            // Direct SQL on the scheme table; the isdefault values on the in-memory entities are
            // not changed here.
            DB.executeBatch(DBRoute.of(dbKey), "UPDATE T_SBS_BALANCEINVSCHEME SET FISDEFAULT = ? WHERE FID = ?", paramList);
        }
    }
}
