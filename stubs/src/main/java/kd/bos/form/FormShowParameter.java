package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/** Stand-in for the platform's form show parameter: which form to open, its status, custom params, close callback and added plug-ins. */
public class FormShowParameter {
    private String formId;
    private String appId;
    private String caption;
    private String pageId;
    private String parentPageId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private Map<String, Object> customParams = new LinkedHashMap<>();
    private CloseCallBack closeCallBack;
    private Object pkId;
    private final List<String> custPlugins = new ArrayList<>();
    private final OpenStyle openStyle = new OpenStyle();

    public FormShowParameter() {
    }

    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public List<String> getCustPlugins() {
        return custPlugins;
    }

    public String getAppId() {
        return appId;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public String getFormId() {
        return formId;
    }

    public FormShowParameter.OpenStyle getOpenStyle() {
        return openStyle;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    /** The app the form's service runs under: the app id set on it. */
    public String getServiceAppId() {
        return appId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public String getPageId() {
        return pageId;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    /** The pk of the stored object the form opens, or null for a new one. */
    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams = params == null ? new LinkedHashMap<>() : params;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    /** How the form is shown (modal dialog, new main tab, ...). */
    public static class OpenStyle {
        private ShowType showType;

        public void setShowType(ShowType showType) {
            this.showType = showType;
        }

        public ShowType getShowType() {
            return showType;
        }
    }
}
