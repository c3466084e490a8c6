package app.registry;

import java.util.HashMap;
import java.util.Map;

import app.download.api.RepositoryProvider;

/**
 * The content handlers, registered at start by the download type they handle (the table name of
 * the download request): each makes the repository that registers a finished download and the
 * entry of a new link.
 */
public final class ServiceRegistry {
    private static final ServiceRegistry INSTANCE = new ServiceRegistry();

    private final Map<String, RepositoryProvider> providers = new HashMap<>();

    private ServiceRegistry() {
    }

    public static ServiceRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized void register(String type, RepositoryProvider provider) {
        providers.put(type, provider);
    }

    /** Null for a type nothing handles. */
    public synchronized RepositoryProvider get(String type) {
        return providers.get(type);
    }
}
