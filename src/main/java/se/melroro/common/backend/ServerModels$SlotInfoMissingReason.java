package se.melroro.common.backend;

public enum ServerModels$SlotInfoMissingReason {
    Unknown,
    NotProvided,
    UpdateFailed,
    Outdated,
    NoSlotsAvailable
}
