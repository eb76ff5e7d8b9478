package se.melroro.common.backend;

import org.joda.time.DateTime;

public class ServerModels$ShoppingComparisonDeliveryInfo {
    public boolean hasSlotInfo;
    public DateTime earliestSlotStart;
    public DateTime earliestSlotEnd;
    public ServerModels$SlotInfoMissingReason slotInfoMissingReason;
}
