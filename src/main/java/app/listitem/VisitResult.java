package app.listitem;

/**
 * What a visit hands back to the screen that started it; the visit returns nothing yet.
 */
public class VisitResult {
}
