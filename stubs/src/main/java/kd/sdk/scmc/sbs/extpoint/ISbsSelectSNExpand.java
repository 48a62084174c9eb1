package kd.sdk.scmc.sbs.extpoint;

import java.util.List;
import java.util.Map;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;

/** Stand-in for the platform type of this name: only the members this module calls. */
public interface ISbsSelectSNExpand {
    List<Map<String,String>> getExpandSelectMaps(IFormView p0);
    String getExpandWhere(IFormView p0);
    void handleExpandSelSnMaps(IFormView p0, ClosedCallBackEvent p1);
}
