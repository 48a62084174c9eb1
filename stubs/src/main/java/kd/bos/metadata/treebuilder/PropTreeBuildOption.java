package kd.bos.metadata.treebuilder;

/** Stand-in for the platform's options of the property tree builder: the defaults (every field, by entity). */
public class PropTreeBuildOption {
    public PropTreeBuildOption() {
    }
}
