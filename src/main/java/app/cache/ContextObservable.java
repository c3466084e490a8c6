/*
 * Holds the current Context and hands it to registered listeners, immediately on registration if
 * one is already set and again on every setContext.
 */
package app.cache;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import androidx.activity.contextaware.OnContextAvailableListener;

import kotlin.jvm.internal.Intrinsics;

public final class ContextObservable {
    private volatile Context context;
    private final Set listeners = new CopyOnWriteArraySet();

    public final void addListener(OnContextAvailableListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        // Read once into a local so the null check and the callback see the same value even if
        // setContext or clearContext runs meanwhile.
        Context current = this.context;
        if (current != null) {
            listener.onContextAvailable(current);
        }
        this.listeners.add(listener);
    }

    public final void clearContext() {
        this.context = null;
    }

    public final void setContext(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        for (OnContextAvailableListener listener : (Set<OnContextAvailableListener>) this.listeners) {
            listener.onContextAvailable(context);
        }
    }
}
