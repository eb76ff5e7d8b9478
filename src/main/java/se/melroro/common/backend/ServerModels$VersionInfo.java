package se.melroro.common.backend;

import java.util.Map;

public class ServerModels$VersionInfo {
    public Map<String, String> configuration;
    public boolean isUpgradeNecessary;
}
