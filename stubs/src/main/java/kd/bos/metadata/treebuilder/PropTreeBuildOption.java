package kd.bos.metadata.treebuilder;


/** Stand-in for the platform type of this name: only the members this module calls. */
public class PropTreeBuildOption {
    public PropTreeBuildOption() {
    }
}
