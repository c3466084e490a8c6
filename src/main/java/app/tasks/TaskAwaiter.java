/*
 * Lets a coroutine wait for an async Task. A task that has already finished yields its result or
 * exception at once. Otherwise a cancellable continuation is resumed by a completion listener, and
 * the suspended marker is returned so the caller suspends until then.
 */
package app.tasks;

import async.CancellationTokenSource;
import async.OnCompleteListener;
import async.Task;

import cancellation.CancellableContinuation;
import cancellation.CancellableContinuationImpl;

import coroutines.SelectClause;

import debug.SuspendProbes;

import functions.Function1;

import intrinsics.ContinuationIntrinsics;

import java.util.concurrent.CancellationException;

import lang.Result;
import lang.ResultFailures;
import lang.Unit;

import runtime.Lambda;

public abstract class TaskAwaiter {
   public static final Object await(Task task, SelectClause continuation) {
      return awaitInternal(task, (CancellationTokenSource)null, continuation);
   }

   /**
    * cancellationToken may be null, as await passes it; then coroutine cancellation does not reach
    * the task.
    */
   private static final Object awaitInternal(Task task, final CancellationTokenSource cancellationToken, SelectClause continuation) {
      if (task.isComplete()) {
         Exception exception = task.getException();
         if (exception != null) {
            // The exception is checked before isCanceled, so a failed task reports its exception
            // even if it is also marked cancelled.
            throw sneakyThrow(exception);
         } else if (task.isCanceled()) {
            throw new CancellationException("Task " + task + " was cancelled normally.");
         } else {
            return task.getResult();
         }
      } else {
         // Wraps the intercepted caller continuation, so resuming it dispatches back through the
         // caller's interceptor.
         CancellableContinuationImpl cancellable = new CancellableContinuationImpl(ContinuationIntrinsics.intercepted(continuation), 1);
         final CancellableContinuation cont = cancellable;
         cancellable.initCancellability();
         task.addOnCompleteListener(DirectExecutor.INSTANCE, new OnCompleteListener() {
            @Override
            public final void onComplete(Task completed) {
               final Exception exception = completed.getException();

               if (exception == null) {
                  // A cancelled task without an exception cancels the waiting coroutine with no
                  // cause instead of resuming it.
                  if (completed.isCanceled()) {
                     CancellableContinuation.Defaults.cancel((CancellableContinuation)(cont), (Throwable)null, 1, (Object)null);
                     return;
                  }

                  SelectClause target = (SelectClause)(cont);
                  Result.Companion companion = Result.COMPANION;
                  target.resumeWith(Result.of(completed.getResult()));
                  return;
               }
               // Failures resume the coroutine with a failure Result, so the exception is thrown
               // at the suspension point.
               SelectClause target = (SelectClause)(cont);
               Result.Companion companion = Result.COMPANION;
               target.resumeWith(Result.of(ResultFailures.createFailure(exception)));
            }
         });
         if (cancellationToken != null) {
            // Cancels the task's token when the waiting coroutine is cancelled.
            class CancelHandler extends Lambda implements Function1 {
               CancelHandler() {
                  // Arity 1: the handler takes the cancellation cause.
                  super(1);
               }

               public final void onCancel(Throwable cause) {
                  cancellationToken.cancel();
               }

               @Override
               public Object invoke(Object arg) {
                  this.onCancel((Throwable)arg);
                  return Unit.INSTANCE;
               }
            }

            cancellable.invokeOnCancellation(new CancelHandler());
         }

         // Either the value already delivered by the listener or the suspended marker; in the
         // latter case the probes are told of the suspension, and the marker tells the caller to
         // wait.
         Object result = cancellable.getResult();
         if (result == ContinuationIntrinsics.suspendedMarker()) {
            SuspendProbes.onSuspended(continuation);
         }

         return result;
      }
   }

   // Rethrows a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
