package kd.bos.algo;

/** Stand-in for the platform's data-set column type: the SQL type the stand-in evaluates it as. */
public class DataType {
    public static final DataType LongType = new DataType("BIGINT");
    public static final DataType StringType = new DataType("VARCHAR");
    public static final DataType IntegerType = new DataType("INT");
    public static final DataType BigDecimalType = new DataType("DECIMAL(38,10)");
    public static final DataType BooleanType = new DataType("BOOLEAN");
    public static final DataType DateType = new DataType("TIMESTAMP");

    private final String sqlType;

    private DataType(String sqlType) {
        this.sqlType = sqlType;
    }

    public String getSqlType() {
        return sqlType;
    }

    /** The type a value of this class is kept as. */
    public static DataType of(Object value) {
        if (value instanceof Long || value instanceof Integer || value instanceof Short) {
            return LongType;
        } else if (value instanceof Number) {
            return BigDecimalType;
        } else if (value instanceof Boolean) {
            return BooleanType;
        } else if (value instanceof java.util.Date) {
            return DateType;
        }
        return StringType;
    }
}
