package se.melroro.common.backend;

import java.util.List;

public class ServerModels$CheckoutInfo {
    public String createAccountUrl;
    public String usernameTitle;
    /**
     * Steps are kept in a List, so they stay in the order they were received.
     */
    public List<ServerModels$CheckoutStep> createCart;
}
