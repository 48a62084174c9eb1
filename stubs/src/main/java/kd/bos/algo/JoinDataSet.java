package kd.bos.algo;


/** Stand-in for the platform type of this name: only the members this module calls. */
public interface JoinDataSet {
    DataSet finish();
    JoinDataSet on(String p0, String p1);
    JoinDataSet select(String[] p0, String[] p1);
}
