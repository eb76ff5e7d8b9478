/*
 * Immutable record of a continuation's final result with the cancellation hooks and cause attached
 * to it. The mask-taking constructor and the static copy let callers leave out arguments by bit.
 * equals and hashCode cover all five fields, and callHandlers runs the stored hooks through a
 * CancellableContinuationImpl when a cause arrives.
 */
package app.coroutines;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CancelHandler;
import kotlinx.coroutines.CancellableContinuationImpl;

final class CompletedState {

    public final Object result;
    public final CancelHandler cancelHandler;
    public final Function1 onCancellation;
    /**
     * Compared in equals and hashCode like the other fields; null when mask bit 8 is set in the
     * mask constructor.
     */
    public final Object idempotentResume;
    public final Throwable cancelCause;

    public CompletedState(
        Object result,
        CancelHandler cancelHandler,
        Function1 onCancellation,
        Object idempotentResume,
        Throwable cancelCause)
    {
        this.result = result;
        this.cancelHandler = cancelHandler;
        this.onCancellation = onCancellation;
        this.idempotentResume = idempotentResume;
        this.cancelCause = cancelCause;
    }

    /**
     * Bits 2, 4, 8 and 16 of mask null out cancelHandler, onCancellation, idempotentResume and
     * cancelCause, and result is always taken as given; for example mask 6 keeps result,
     * idempotentResume and cancelCause but drops both handlers.
     */
    public CompletedState(
        Object result,
        CancelHandler cancelHandler,
        Function1 onCancellation,
        Object idempotentResume,
        Throwable cancelCause,
        int mask,
        DefaultConstructorMarker markerObj)
    {
        this(
            result,
            (mask & 2) != 0 ? null : cancelHandler,
            (mask & 4) != 0 ? null : onCancellation,
            (mask & 8) != 0 ? null : idempotentResume,
            (mask & 16) != 0 ? null : cancelCause
        );
    }

    /**
     * A set mask bit means that argument was not given, so the value is taken from state: bit 1
     * result, 2 cancelHandler, 4 onCancellation, 8 idempotentResume, 16 cancelCause; with mask 30
     * only result is replaced, giving a copy of state with a new result.
     */
    public static CompletedState copy(CompletedState state, Object result, CancelHandler cancelHandler, Function1 onCancellation, Object idempotentResume, Throwable cancelCause, int mask, Object marker) {
        if ((mask & 1) != 0) {
            result = state.result;
        }

        if ((mask & 2) != 0) {
            cancelHandler = state.cancelHandler;
        }

        if ((mask & 4) != 0) {
            onCancellation = state.onCancellation;
        }

        if ((mask & 8) != 0) {
            idempotentResume = state.idempotentResume;
        }

        if ((mask & 16) != 0) {
            cancelCause = state.cancelCause;
        }

        // Always builds a new instance and leaves state itself unchanged.
        return state.copy(result, cancelHandler, onCancellation, idempotentResume, cancelCause);
    }

    public final CompletedState copy(
        Object result,
        CancelHandler cancelHandler,
        Function1 onCancellation,
        Object idempotentResume,
        Throwable cancelCause)
    {
        return new CompletedState(result, cancelHandler, onCancellation, idempotentResume, cancelCause);
    }

    @Override
    public String toString() {
        return "CompletedContinuation(result=" + result + ", cancelHandler=" + cancelHandler + ", onCancellation=" + onCancellation + ", idempotentResume=" + idempotentResume + ", cancelCause=" + cancelCause + ')';
    }

    public final boolean hasCancelCause() {
        return cancelCause != null;
    }

    /**
     * Runs the cancel handler before the onCancellation callback and skips either one when it is
     * null; both receive the same cause.
     */
    public final void callHandlers(final CancellableContinuationImpl handlerInvoker, Throwable cause) {
        CancelHandler handler = cancelHandler;
        if (handler != null) {
            handlerInvoker.callCancelHandler(handler, cause);
        }

        Function1 callback = onCancellation;
        if (callback != null) {
            handlerInvoker.callOnCancellation(callback, cause);
        }

    }

    @Override
    public boolean equals(Object other) {
        // Identity returns true at once; otherwise every field must match by null-aware equality.
        if (this != other) {
            if (other instanceof CompletedState) {
                final CompletedState that = (CompletedState) other;
                if (Intrinsics.areEqual(result, that.result) && Intrinsics.areEqual(cancelHandler, that.cancelHandler) && Intrinsics.areEqual(onCancellation, that.onCancellation) && Intrinsics.areEqual(idempotentResume, that.idempotentResume) && Intrinsics.areEqual(cancelCause, that.cancelCause)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        Object value = result;
        int causeHash = 0;
        int resultHash = value != null ? value.hashCode() : 0;
        value = cancelHandler;
        int handlerHash = value != null ? value.hashCode() : 0;
        value = onCancellation;
        int onCancellationHash = value != null ? value.hashCode() : 0;
        value = idempotentResume;
        int idempotentResumeHash = value != null ? value.hashCode() : 0;
        Throwable cause = cancelCause;
        if (cause != null) {
            causeHash = cause.hashCode();
        }

        // Folds the five fields with multiplier 31 in declaration order, counting null as 0, so
        // objects that equals calls equal hash alike.
        return (((resultHash * 31 + handlerHash) * 31 + onCancellationHash) * 31 + idempotentResumeHash) * 31 + causeHash;
    }
}
