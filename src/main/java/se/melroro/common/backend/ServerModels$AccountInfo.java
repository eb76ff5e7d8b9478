package se.melroro.common.backend;

/**
 * Holds only the account type; no other account data is carried here.
 */
public class ServerModels$AccountInfo {
    public ServerModels$AccountType type;
}
