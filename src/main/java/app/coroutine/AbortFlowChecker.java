package app.coroutine;

import kotlinx.coroutines.flow.internal.AbortFlowException;

public abstract class AbortFlowChecker {

    /**
     * Rethrows unless the exception belongs to this exact collector, compared by reference.
     */
    public static final void checkOwner(AbortFlowException abortFlowException, u8.c_2 flowCollector) {
        if (abortFlowException.b != flowCollector) {
            throw abortFlowException;
        }
    }
}
