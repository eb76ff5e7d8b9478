package se.melroro.common.backend;

public class ServerModels$ShoppingComparisonValue {
    public ServerModels$ShoppingComparisonAspect aspect;
    /**
     * valuePercent and quality are boxed and can be null; irrelevant is a plain boolean.
     */
    public Integer valuePercent;
    public Float quality;
    public boolean irrelevant;
}
