/*
 * State with no list that only reports whether it is active; toString shows Active or New.
 */
package app.coroutines;

final class EmptyState implements ActiveState {

    private final boolean active;

    public EmptyState(boolean active) {
        super();
        this.active = active;
    }

    @Override
    public ActiveNode getList() {
        // A null list sets this apart from ActiveNode, which returns itself.
        return null;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public String toString() {
        return "Empty{" + (isActive() ? "Active" : "New") + '}';
    }
}
