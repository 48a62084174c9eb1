package kd.bos.org.model;

/**
 * Stand-in for the platform's org relation query parameter: the org whose business relations are
 * looked up, from which view type to which, and the direction ("toorg": the orgs it relates to).
 */
public class OrgRelationParam {
    private Long orgId;
    private String fromViewType;
    private String toViewType;
    private String directViewType;

    public OrgRelationParam() {
    }

    public void setDirectViewType(String directViewType) {
        this.directViewType = directViewType;
    }

    public void setFromViewType(String fromViewType) {
        this.fromViewType = fromViewType;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setToViewType(String toViewType) {
        this.toViewType = toViewType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getFromViewType() {
        return fromViewType;
    }

    public String getToViewType() {
        return toViewType;
    }

    public String getDirectViewType() {
        return directViewType;
    }
}
