package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in for the platform type of this name: only the members this module calls. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
}
