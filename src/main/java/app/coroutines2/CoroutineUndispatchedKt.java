/*
 * Runs a suspend block's first step at once on the calling thread, without dispatching. The
 * completion's context is installed as thread context only while that step runs. A value returned
 * without suspending resumes the completion directly, and a thrown exception resumes it with a
 * failure. On the suspended marker nothing is resumed here, because the block resumes its
 * continuation later. undispatchedResult instead routes the result through a ScopeCoroutine's
 * completion state and returns the value or the marker to its caller.
 */
package app.coroutines2;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.TypeIntrinsics;

import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.JobSupportKt;
import kotlinx.coroutines.internal.ScopeCoroutine;
import kotlinx.coroutines.internal.ThreadContextKt;

public abstract class CoroutineUndispatchedKt {
   public static final void startUndispatched(Function1 block, Continuation completion) {
      // The block receives the probe continuation, and every later resume in this method goes
      // through it.
      Continuation probe = DebugProbesKt.probeCoroutineCreated(completion);
      Object result;
      try {
         CoroutineContext context = completion.getContext();
         Object oldValue = ThreadContextKt.updateThreadContext(context, null);
         try {
            result = ((Function1) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 1)).invoke(probe);
         } finally {
            // Restored in finally so the thread's context reverts even when the block throws.
            ThreadContextKt.restoreThreadContext(context, oldValue);
         }
      } catch (Throwable e) {
         // Result is an inline class, so a failed result is the boxed failure itself
         probe.resumeWith(ResultKt.createFailure(e));
         // Returning here keeps the result check below from resuming the completion a second time.
         return;
      }
      // On the suspended marker the block takes over and will resume the probe itself when it
      // finishes.
      if (result != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
         probe.resumeWith(result);
      }
   }

   /**
    * Same steps as startUndispatched, except the block receives the receiver before the
    * continuation.
    */
   public static final void startUndispatchedWithReceiver(Function2 block, Object receiver, Continuation completion) {
      Continuation probe = DebugProbesKt.probeCoroutineCreated(completion);
      Object result;
      try {
         CoroutineContext context = completion.getContext();
         Object oldValue = ThreadContextKt.updateThreadContext(context, null);
         try {
            result = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(receiver, probe);
         } finally {
            ThreadContextKt.restoreThreadContext(context, oldValue);
         }
      } catch (Throwable e) {
         probe.resumeWith(ResultKt.createFailure(e));
         return;
      }
      if (result != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
         probe.resumeWith(result);
      }
   }

   public static final Object undispatchedResult(ScopeCoroutine coroutine, Object receiver, Function2 block) {
      Object result;
      try {
         result = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(receiver, coroutine);
      } catch (Throwable e) {
         // Wrapping the exception lets it pass through makeCompletingOnce like an ordinary result,
         // so the coroutine's completion rules apply to failures too.
         result = new CompletedExceptionally(e, false);
      }
      Object value;
      if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
         value = IntrinsicsKt.getCOROUTINE_SUSPENDED();
      } else {
         Object state = coroutine.makeCompletingOnce$kotlinx_coroutines_core(result);
         // Children are still running, so the caller must suspend and the coroutine completes
         // later.
         if (state == JobSupportKt.COMPLETING_WAITING_CHILDREN) {
            value = IntrinsicsKt.getCOROUTINE_SUSPENDED();
         } else {
            if (state instanceof CompletedExceptionally) {
               // Completion was immediate but exceptional, so the cause is thrown straight to the
               // caller.
               throw sneakyThrow(((CompletedExceptionally) state).cause);
            }
            // unboxState unwraps the internal state holder into the plain result value.
            value = JobSupportKt.unboxState(state);
         }
      }
      return value;
   }

   // Rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
