package se.melroro.common.backend;

/**
 * Unknown is first at ordinal 0; the other values are specific reasons.
 */
public enum ServerModels$ItemCheckedReason {
    Unknown,
    Taken,
    OutOfOrder,
    SoldOut,
    NotInThisStore,
    NotThisTime,
    Moved
}
