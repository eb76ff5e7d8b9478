/*
 * Rethrows an AbortFlowException unless its owner is the given collector by identity, so only that
 * collector's own abort returns normally.
 */
package app.coroutine;

import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.internal.AbortFlowException;

public abstract class AbortFlowChecker {

    public static final void checkOwner(AbortFlowException abortFlowException, FlowCollector flowCollector) {
        if (abortFlowException.owner != flowCollector) {
            throw abortFlowException;
        }
    }
}
