/*
 * Starts coroutines through the cancellable, dispatcher-aware resume path. A suspend block, with
 * or without a receiver, is turned into an unintercepted coroutine, wrapped by the context's
 * interceptor, then resumed with Unit. resumeCancellable does the same for a continuation that
 * already exists. If creating or resuming throws, the failure is first delivered to the completion
 * and then rethrown to the caller without being declared.
 */
package app.coroutines2;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

public abstract class CoroutineStartKt {
   public static final void startCoroutine(Function1 block, Continuation completion) {
      try {
         Continuation continuation = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, completion));
         // Result is an inline class, so a successful result is the value itself
         DispatchedContinuationKt.resumeCancellableWith(continuation, Unit.INSTANCE, null);
      } catch (Throwable e) {
         resumeWithFailure(completion, e);
      }
   }

   public static final void startCoroutineWithReceiver(Function2 block, Object receiver, Continuation completion, Function1 onCancellation) {
      try {
         Continuation continuation = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
         // onCancellation is handed to the cancellable resume, unlike the other two entry points,
         // which pass null.
         DispatchedContinuationKt.resumeCancellableWith(continuation, Unit.INSTANCE, onCancellation);
      } catch (Throwable e) {
         resumeWithFailure(completion, e);
      }
   }

   // Bit 4 of mask means onCancellation falls back to its default, null
   public static void startCoroutineWithReceiver(Function2 block, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object unused) {
      // Only bit 4 is tested: a mask of 4 or 6 drops the given handler, while a mask of 3 keeps
      // it.
      if ((mask & 4) != 0) {
         onCancellation = null;
      }

      startCoroutineWithReceiver(block, receiver, completion, onCancellation);
   }

   public static final void resumeCancellable(Continuation continuation, Continuation completion) {
      try {
         Continuation intercepted = IntrinsicsKt.intercepted(continuation);
         DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, null);
      } catch (Throwable e) {
         resumeWithFailure(completion, e);
      }
   }

   private static final void resumeWithFailure(Continuation completion, Throwable fail) {
      // Result is an inline class, so a failed result is the boxed failure itself
      completion.resumeWith(ResultKt.createFailure(fail));
      // The completion has already seen the failure, so the caller also gets the same exception
      // rather than a silent return.
      throw sneakyThrow(fail);
   }

   // Rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast is erased at runtime, so the original throwable propagates unchanged; the
      // RuntimeException return type lets callers write throw.
      throw (T) thrown;
   }
}
