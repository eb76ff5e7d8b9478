package se.melroro.common.backend;

/**
 * One checkout action paired with the process state it belongs to.
 */
public class ServerModels$CheckoutStep {
    public ServerModels$CheckoutStepAction action;
    public ServerModels$CheckoutStepProcessState processState;
    public String productId;
    public com.google.gson.g_2 parameters;
}
