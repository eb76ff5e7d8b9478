package se.melroro.common.backend;

public enum ServerModels$ItemListShareStatus {
    /**
     * Sent through parcels by ordinal: Unknown 0, Initiated 1, Requested 2, Confirmed 3.
     */
    Unknown,
    Initiated,
    Requested,
    Confirmed
}
