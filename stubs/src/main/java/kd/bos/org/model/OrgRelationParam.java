package kd.bos.org.model;


/** Stand-in for the platform type of this name: only the members this module calls. */
public class OrgRelationParam {
    public OrgRelationParam() {
    }
    public void setDirectViewType(String p0) {
    }
    public void setFromViewType(String p0) {
    }
    public void setOrgId(Long p0) {
    }
    public void setToViewType(String p0) {
    }
}
