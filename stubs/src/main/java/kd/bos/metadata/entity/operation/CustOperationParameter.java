package kd.bos.metadata.entity.operation;

/** Stand-in for the platform's custom operation parameter: the parameter text an op-param dialog shows and stores. */
public class CustOperationParameter {
    private String parameter;

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }
}
