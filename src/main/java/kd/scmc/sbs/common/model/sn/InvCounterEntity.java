/*
 * Plain mutable holder of four int counters kept per serial number: stock increase, stock
 * decrease, in-transit increase and in-transit decrease. The no-argument constructor and the field
 * initializers start every counter at 0; the four-argument constructor and the setters overwrite
 * values without any range check.
 */
package kd.scmc.sbs.common.model.sn;

import kd.sdk.annotation.SdkDeprecated;

/**
 * <h1>业务单各字段论序号(按序列号存储)</h1>
 */
@SdkDeprecated
public class InvCounterEntity{

    /**库存增加序号*/
    private int invIncrease=0;
    /**库存出库序号*/

    private int invSubstract=0;
    /**在途增加序号*/
    private int transInvIncrease=0;
    /**在途出库序号*/
    private int transInvSubstract=0;
    
    /**
     * All four counters stay at 0, as set by the field declarations.
     */
    public InvCounterEntity() {
        super();
    }
    /**
     * construct
     */
    public InvCounterEntity(int invIncrease,int invSubstract,int transInvIncrease,int transInvSubstract){
        super();
        // Arguments are taken in field order (stock increase, stock decrease, in-transit increase,
        // in-transit decrease), and negative values are kept as given.
        this.invIncrease=invIncrease;
        this.invSubstract=invSubstract;
        this.transInvIncrease=transInvIncrease;
        this.transInvSubstract=transInvSubstract;
    }
    
    @SdkDeprecated
    public void setInvIncrease(int invIncrease){
        this.invIncrease=invIncrease;
    }

    @SdkDeprecated
    public void setInvSubstract(int invSubstract){
        this.invSubstract=invSubstract;
    }
    @SdkDeprecated
    public void setTransInvIncrease(int transInvIncrease){
        this.transInvIncrease=transInvIncrease;

    }

    @SdkDeprecated
    public void setTransInvSubstract(int transInvSubstract){
        this.transInvSubstract=transInvSubstract;
    }

    
    @SdkDeprecated
    public int getInvIncrease(){
        return invIncrease;
    }

    @SdkDeprecated
    public int getInvSubstract(){
        return invSubstract;
    }
    @SdkDeprecated
    public int getTransInvIncrease(){
        return transInvIncrease;
    }
    @SdkDeprecated
    public int getTransInvSubstract(){
        return transInvSubstract;
    }
    @Override
    public String toString(){
        // For example, new InvCounterEntity(1,2,0,0) prints "InvCounterEntity [invIncrease=1,
        // invSubstract=2, transInvIncrease=0, transInvSubstract=0]".
        return "InvCounterEntity [invIncrease="+invIncrease+", invSubstract="
            +invSubstract+", transInvIncrease="+transInvIncrease
            +", transInvSubstract="+transInvSubstract+"]";
    }
    
    
    
}
