package se.melroro.common.backend;

public enum ServerModels$ShoppingCartEntryMatchInfoReason {
    Manual, NoProducts, NoFullMatch, NoMatchingThing, TooManyMatches, UnknownText, OutOfStock
}
