package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the platform's control metadata (designer appearance of a control): id, key and name. */
public class ControlAp<T> {
    private String id;
    private String key;
    private LocaleString name;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
