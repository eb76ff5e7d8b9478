package se.melroro.common.backend;

public enum ServerModels$AccountType {
    /**
     * Unknown is declared first, so it has ordinal 0.
     */
    Unknown,
    Email,
    Google,
    Facebook
}
