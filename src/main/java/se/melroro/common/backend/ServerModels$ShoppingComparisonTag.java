package se.melroro.common.backend;

public enum ServerModels$ShoppingComparisonTag {
    BestMatch,
    LowestPrice,
    EarliestDelivery
}
