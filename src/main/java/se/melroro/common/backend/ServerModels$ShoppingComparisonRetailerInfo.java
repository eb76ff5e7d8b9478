package se.melroro.common.backend;

import java.util.List;

public class ServerModels$ShoppingComparisonRetailerInfo {
    public String id;
    public String name;
    /**
     * An explicit false, matching the Java default for boolean fields.
     */
    public boolean premium = false;
    public List<ServerModels$ImageRef> logo;
    public boolean unavailable = false;
    public int version;
    public boolean showAffiliateDisclaimer = false;
}
