/*
 * Bridges an Android OutcomeReceiver callback to a Kotlin coroutine Continuation. Whichever of
 * onResult or onError comes first resumes the continuation, with the plain result or a failure
 * Result. The inherited AtomicBoolean flag is shared by both methods, so the continuation is
 * resumed at most once.
 */
package compat;

import android.os.OutcomeReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;

final class ContinuationOutcomeReceiver extends AtomicBoolean implements OutcomeReceiver {
    private final Continuation continuation;

    public ContinuationOutcomeReceiver(Continuation continuation) {
        super(false);
        this.continuation = continuation;
    }

    public void onError(Throwable throwable) {
        // compareAndSet turns the flag from false to true only once, so any later call to either
        // method skips resumeWith.
        if (compareAndSet(false, true)) {
            Continuation continuation = this.continuation;
            Result.Companion companion = Result.Companion;
            // A Result is its boxed value at run time: the failure object, or the plain result.
            continuation.resumeWith(ResultKt.createFailure(throwable));
        }
    }

    public void onResult(Object obj) {
        if (compareAndSet(false, true)) {
            this.continuation.resumeWith(obj);
        }
    }

    @Override
    public String toString() {
        return "ContinuationOutcomeReceiver(outcomeReceived = " + get() + ')';
    }
}
