package kd.bos.metadata.entity;

/** Stand-in for the platform's entity design metadata: the entity it describes, by number. */
public class EntityMetadata {
    private final String number;

    public EntityMetadata(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
