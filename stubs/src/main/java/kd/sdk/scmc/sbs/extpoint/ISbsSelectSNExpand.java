package kd.sdk.scmc.sbs.extpoint;

import java.util.List;
import java.util.Map;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * Stand-in for the SDK extension point of the serial-number picker (id SCMC_SBS_SELECTSN_QUERY):
 * extra columns and conditions for its query, and a hook on the relation form's closed callbacks.
 * Implementations are found through kd.bos.extplugin.PluginProxy.
 */
public interface ISbsSelectSNExpand {
    /** Extra columns: maps with keys entity, selectcol and returncol. */
    List<Map<String,String>> getExpandSelectMaps(IFormView view);
    /** An extra WHERE condition (SQL text), or blank for none. */
    String getExpandWhere(IFormView view);
    void handleExpandSelSnMaps(IFormView view, ClosedCallBackEvent event);
}
