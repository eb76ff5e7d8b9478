/*
 * Enumerates the orderings a recipe list can be sorted by.
 */
package se.melroro.recipebox;

public enum SortOrder {
    None,
    Newest,
    Alphabetical,
    MostCooked,
    LeastCooked,
    LatestCooked,
    EarliestCooked,
    ShortestCookingTime,
    HighestGrade,
    ForgottenFavorites,
    Random
}
