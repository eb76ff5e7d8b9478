package se.melroro.common.backend;

/**
 * Context values for ServerModels$Feedback.
 */
public enum ServerModels$FeedbackContext {
    Manual,
    Periodic,
    DeleteAccount
}
