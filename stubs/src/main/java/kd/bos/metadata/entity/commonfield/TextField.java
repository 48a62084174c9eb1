package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the platform type of this name: only the members this module calls. */
public class TextField {
    public TextField() {
    }
    public void setId(String p0) {
    }
    public void setKey(String p0) {
    }
    public void setName(LocaleString p0) {
    }
}
