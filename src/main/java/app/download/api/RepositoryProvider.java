/*
 * Contract for obtaining a Repository without naming its implementation.
 */
package app.download.api;

public interface RepositoryProvider {
    Repository createRepository();
}
