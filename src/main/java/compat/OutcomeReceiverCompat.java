package compat;

import android.os.OutcomeReceiver;

import y2.e_2;

public abstract class OutcomeReceiverCompat {
    /**
     * Each call creates a new receiver around the continuation, starting with no outcome received.
     */
    public static final OutcomeReceiver asOutcomeReceiver(e_2 continuation) {
        return OutcomeReceiverFactory.wrap(new ContinuationOutcomeReceiver(continuation));
    }
}
