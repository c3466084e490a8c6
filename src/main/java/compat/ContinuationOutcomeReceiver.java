package compat;

import android.os.OutcomeReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

import v2.m_2;
import v2.n_2;

import y2.e_2;

/**
 * The inherited boolean records whether an outcome has arrived. compareAndSet lets only the first
 * result or error resume the continuation; anything delivered after that is ignored.
 */
final class ContinuationOutcomeReceiver extends AtomicBoolean implements OutcomeReceiver {
    private final e_2 continuation;

    public ContinuationOutcomeReceiver(e_2 continuation) {
        super(false);
        this.continuation = continuation;
    }

    public void onError(Throwable throwable) {
        if (compareAndSet(false, true)) {
            e_2 continuation = this.continuation;
            m_2.a_2 companion = m_2.a;
            continuation.m(m_2.a(n_2.a(throwable)));
        }
    }

    public void onResult(Object obj) {
        if (compareAndSet(false, true)) {
            this.continuation.m(m_2.a(obj));
        }
    }

    @Override
    public String toString() {
        return "ContinuationOutcomeReceiver(outcomeReceived = " + get() + ')';
    }
}
