package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.stub.algo.MemDataSet;

/** Stand-in for the platform's data-set builder: rows appended in order. */
public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    public DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public void append(Object... values) {
        rows.add(values.clone());
    }

    public DataSet build() {
        return new MemDataSet(meta, rows);
    }
}
