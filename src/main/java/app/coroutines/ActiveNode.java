/*
 * A list node that is also an active state; its list is itself, so a state check treats it as
 * running.
 */
package app.coroutines;

import kotlinx.coroutines.internal.LockFreeLinkedListNode;

public final class ActiveNode extends LockFreeLinkedListNode implements ActiveState {

    @Override
    public ActiveNode getList() {
        return this;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
