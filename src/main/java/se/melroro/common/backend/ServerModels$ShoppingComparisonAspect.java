package se.melroro.common.backend;

public enum ServerModels$ShoppingComparisonAspect {
    Match,
    Economy
}
