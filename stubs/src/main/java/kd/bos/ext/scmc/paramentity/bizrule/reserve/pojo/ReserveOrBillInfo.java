package kd.bos.ext.scmc.paramentity.bizrule.reserve.pojo;

/** Stand-in for the reservation rule's bill-row reference (form id, entry key, entry id): only the members this module calls. */
public class ReserveOrBillInfo {
    private Object formId;
    private String entryKey;
    private String entryID;

    public ReserveOrBillInfo() {
    }
    public String getEntryID() {
        return entryID;
    }
    public void setEntryID(String entryID) {
        this.entryID = entryID;
    }
    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }
    public Object getFormId() {
        return formId;
    }
    public void setFormId(Object formId) {
        this.formId = formId;
    }
}
