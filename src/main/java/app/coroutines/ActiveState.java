package app.coroutines;

/**
 * State of a job that has not completed: whether it is active, and the list of its handlers
 * (null when it has none).
 */
interface ActiveState {

    boolean isActive();

    ActiveNode getList();
}
