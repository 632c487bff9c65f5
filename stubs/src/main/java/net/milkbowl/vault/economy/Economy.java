// Stand-in for VaultAPI's Economy together with an economy plugin behind it: in-memory balances,
// each deposit printed as "[economy] Name: balance".
package net.milkbowl.vault.economy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class Economy {

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    public String getName() {
        return "StandInEconomy";
    }

    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) {
            return new EconomyResponse(amount, balances.getOrDefault(player.getUniqueId(), 0.0), false,
                    "Cannot deposit a negative amount");
        }
        double balance = balances.merge(player.getUniqueId(), amount, Double::sum);
        Bukkit.getServer().print("[economy] " + player.getName() + ": " + balance);
        return new EconomyResponse(amount, balance, true, null);
    }
}
