package app.cache;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import runtime.Checks;

public final class ContextObservable {
    private volatile Context context;
    /**
     * Iteration in setContext sees a snapshot, and adding the same listener twice has no effect.
     */
    private final Set listeners = new CopyOnWriteArraySet();

    /**
     * A listener gets the current context at once if one is set, then every later setContext.
     */
    public final void addListener(ContextListener listener) {
        Checks.checkNotNullParameter(listener, "listener");
        Context current = this.context;
        if (current != null) {
            listener.onContextAvailable(current);
        }
        this.listeners.add(listener);
    }

    /**
     * Listeners are not told. Until the next setContext, new listeners get no immediate callback.
     */
    public final void clearContext() {
        this.context = null;
    }

    public final void setContext(Context context) {
        Checks.checkNotNullParameter(context, "context");
        this.context = context;
        for (ContextListener listener : (Set<ContextListener>) this.listeners) {
            listener.onContextAvailable(context);
        }
    }
}
