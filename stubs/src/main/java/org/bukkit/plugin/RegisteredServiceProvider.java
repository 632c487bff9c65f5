// Stand-in for the Paper API (Bukkit): one provider registered for a service class.
package org.bukkit.plugin;

public final class RegisteredServiceProvider<T> {

    private final Class<T> service;
    private final T provider;

    /**
     * Unlike Bukkit's, this holds no owning plugin or priority.
     */
    public RegisteredServiceProvider(Class<T> service, T provider) {
        this.service = service;
        this.provider = provider;
    }

    public Class<T> getService() {
        return service;
    }

    public T getProvider() {
        return provider;
    }
}
