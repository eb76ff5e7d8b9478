package se.melroro.common.backend;

import org.apache.http.HttpHost;

/**
 * Where the backend is: the API's base URL (the system property melroro.apiUrl, or set by a
 * test, points it at another server) and the proxy for its requests (null: direct).
 */
public class BackendHosts {
    public static String apiUrl = System.getProperty("melroro.apiUrl", "https://api2.groceries.example/");
    public static HttpHost defaultHost = null;
}
