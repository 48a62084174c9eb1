package kd.bos.form;


/** Stand-in for the platform type of this name: only the members this module calls. */
public enum MessageBoxOptions {
    OKCancel, YesNo;
}
