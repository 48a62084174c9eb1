/*
 * Each getter returns what its setter last stored, null until set.
 */
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the platform's text field metadata: id, key and name. */
public class TextField {
    private String id;
    private String key;
    private LocaleString name;

    public TextField() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }
}
