/*
 * Adapts a coroutine Continuation into an OutcomeReceiver that resumes it with the first result or
 * error it receives.
 */
package compat;

import android.os.OutcomeReceiver;

import kotlin.coroutines.Continuation;

public abstract class OutcomeReceiverCompat {
    public static final OutcomeReceiver asOutcomeReceiver(Continuation continuation) {
        return new ContinuationOutcomeReceiver(continuation);
    }
}
