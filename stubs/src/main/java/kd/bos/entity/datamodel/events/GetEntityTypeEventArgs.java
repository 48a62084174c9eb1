package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType;

/** Stand-in for the platform's get-entity-type event: a plug-in may replace the form's entity type before its data is made. */
public class GetEntityTypeEventArgs {
    private final MainEntityType originalEntityType;
    private MainEntityType newEntityType;

    public GetEntityTypeEventArgs(MainEntityType originalEntityType) {
        this.originalEntityType = originalEntityType;
    }

    public MainEntityType getOriginalEntityType() {
        return originalEntityType;
    }

    public void setNewEntityType(MainEntityType newEntityType) {
        this.newEntityType = newEntityType;
    }

    public MainEntityType getNewEntityType() {
        return newEntityType;
    }
}
