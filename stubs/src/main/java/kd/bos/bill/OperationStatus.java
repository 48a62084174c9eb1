package kd.bos.bill;


/** Stand-in for the platform type of this name: only the members this module calls. */
public enum OperationStatus {
    ADDNEW, VIEW, EDIT;
}
