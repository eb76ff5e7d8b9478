package se.melroro.common.backend;

public class ServerModels$UserLink {
    public String name;
    public String email;
    public String facebookId;
    public String googleId;
    public ServerModels$UserLinkStatus status;
    public String linkId;
    public int id;
}
