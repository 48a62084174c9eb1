package kd.bos.algo;


/** Stand-in for the platform type of this name: only the members this module calls. */
public interface DataSet extends AutoCloseable, Iterable<Row> {
    void close();
    DataSet copy();
    int count(String p0, boolean p1);
    DataSet filter(String p0);
    RowMeta getRowMeta();
    boolean hasNext();
    JoinDataSet join(DataSet p0);
    JoinDataSet leftJoin(DataSet p0);
    Row next();
    DataSet orderBy(String[] p0);
    DataSet select(String... p0);
    DataSet union(DataSet p0);
}
