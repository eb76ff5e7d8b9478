package se.melroro.common.backend;

public enum ServerModels$UserLinkStatus {
    /**
     * Same states as ServerModels$ItemListShareStatus but without Unknown, so the ordinals differ
     * by one.
     */
    Initiated,
    Requested,
    Confirmed
}
