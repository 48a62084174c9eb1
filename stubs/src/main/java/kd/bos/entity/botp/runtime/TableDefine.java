package kd.bos.entity.botp.runtime;


/** Stand-in for the platform type of this name: only the members this module calls. */
public class TableDefine {
    public String getEntityKey() {
        return null;
    }
    public Object getTableId() {
        return null;
    }
}
