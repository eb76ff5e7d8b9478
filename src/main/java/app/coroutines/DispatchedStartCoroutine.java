/*
 * Coroutine that creates its body from the block in the constructor and starts it only in onStart,
 * through resumeCancellable.
 */
package app.coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.AbstractCoroutine;

import app.coroutines2.CoroutineStartKt;

final class DispatchedStartCoroutine extends AbstractCoroutine {

    private final Continuation job;

    public DispatchedStartCoroutine(CoroutineContext context, Function2 block) {
        super(context, true, false);
        Function2 startBlock = block;
        // Passing this as both receiver and completion makes the block's outcome complete this
        // job.
        job = IntrinsicsKt.createCoroutineUnintercepted(startBlock, this, this);
    }

    @Override
    protected void onStart() {
        // The stored body is started here rather than at construction.
        CoroutineStartKt.resumeCancellable(job, this);
    }
}
