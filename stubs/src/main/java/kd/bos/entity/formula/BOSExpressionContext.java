package kd.bos.entity.formula;

/**
 * Stand-in for the platform's expression context: gives an expression its row data model.
 */
public class BOSExpressionContext {

    private final RowDataModel rowDataModel;

    public BOSExpressionContext(RowDataModel rowDataModel) {
        this.rowDataModel = rowDataModel;
    }

    public RowDataModel getRowDataModel() {
        return rowDataModel;
    }
}
