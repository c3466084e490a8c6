package app.events;

import app.provider.Provider;

/**
 * Provider that takes its value from the wrapped provider once, on first access.
 * @param <T> the type of the data
 */
public class Lazy<T> implements Provider<T> {
    private static final Object UNINITIALIZED = new Object();
    private volatile Provider<T> provider;
    private volatile Object value = UNINITIALIZED;
    
    public  Lazy(Provider<T> reference) {
        provider = reference;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        // Checked again under the lock so only one thread calls provider.get. The provider is then
        // dropped, and a null result is cached like any other.
        if (value == UNINITIALIZED) {
            synchronized (this) {
            	if (value == UNINITIALIZED) {
                    value = provider.get();
                    provider = null;
                } else {
                	return (T) value;
                }
            }
        }
        return (T) value;
    }
}
