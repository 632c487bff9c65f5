// Stand-in for the Paper API (Bukkit): service providers by class; registering fires ServiceRegisterEvent.
package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.event.server.ServiceRegisterEvent;

public final class ServicesManager {

    private final Map<Class<?>, RegisteredServiceProvider<?>> providers = new ConcurrentHashMap<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin) {
        RegisteredServiceProvider<T> registration = new RegisteredServiceProvider<>(service, provider);
        // A second registration replaces the first, unlike Bukkit, which keeps every provider and
        // picks one by ServicePriority.
        providers.put(service, registration);
        Bukkit.getPluginManager().callEvent(new ServiceRegisterEvent(registration));
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) providers.get(service);
    }
}
