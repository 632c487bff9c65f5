/*
 * Obtains a Vault Economy service for reward payouts, either at startup through setup() or later
 * when one registers. setup() returns false and leaves the economy null when Vault is absent or no
 * provider exists yet. In the second case it registers this object as a listener, so
 * onServiceRegister can pick up the first Economy service registered afterwards. Callers should
 * check available() before using economy(), which can return null.
 */
package net.quatazo.server.economy;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class EconomyHook implements Listener {

    private final JavaPlugin plugin;
    /**
     * volatile so that a provider assigned in onServiceRegister is visible to threads that later
     * call available() or economy().
     */
    private volatile Economy economy;

    public EconomyHook(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean setup() {
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            plugin.getLogger().warning("[QuataZo] Vault not found - reward payouts are disabled until Vault is installed.");
            // No listener is registered on this path, so a provider appearing later is not picked
            // up unless setup() runs again.
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            plugin.getLogger().warning("[QuataZo] No economy provider registered with Vault (install e.g. EssentialsX) - reward payouts are disabled until one becomes available.");

            // start listening in case economy plugin loads later
            Bukkit.getPluginManager().registerEvents(this, plugin);
            return false;
        }
        this.economy = rsp.getProvider();
        plugin.getLogger().info("[QuataZo] Hooked into economy provider: " + economy.getName());
        return true;
    }

    // late hook if eco does not load at first but gets installed later
    @EventHandler
    public void onServiceRegister(ServiceRegisterEvent event) {
        // Once a provider is held, later registrations are ignored, so the first one wins.
        if (this.economy != null) return;
        if (Economy.class.equals(event.getProvider().getService())) {
            // The unchecked cast holds because the service class was just checked to be Economy.
            RegisteredServiceProvider<Economy> rsp = (RegisteredServiceProvider<Economy>) event.getProvider();
            this.economy = rsp.getProvider();
            plugin.getLogger().info("[QuataZo] Economy provider became available: " + economy.getName());
        }
    }

    public boolean available() { return economy != null; }

    public Economy economy() { return economy; }
}
