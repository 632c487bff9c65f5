/*
 * Pays players through the economy hook, records each payment in the reward data store and tells
 * the client over a plugin message channel. tryReward pays a one-time first bonus only when
 * rewards are enabled, the economy is available, the permission check passes and the player's
 * record is not yet marked. grantManual pays any amount with only the economy check. Both touch
 * the record only after a successful deposit and then save asynchronously.
 */
package net.quatazo.server.economy;

import java.util.logging.Level;

import net.milkbowl.vault.economy.EconomyResponse;
import net.quatazo.server.config.QuataZoConfig;
import net.quatazo.server.network.ByteIO;
import net.quatazo.server.network.QuataZoChannels;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class RewardService {

    private final JavaPlugin plugin;
    private final QuataZoConfig config;
    private final EconomyHook economyHook;
    private final RewardDataStore dataStore;

    public RewardService(JavaPlugin plugin, QuataZoConfig config, EconomyHook economyHook, RewardDataStore dataStore) {
        this.plugin      = plugin;
        this.config      = config;
        this.economyHook = economyHook;
        this.dataStore   = dataStore;
    }

    // auto grant check
    public void tryReward(Player player) {
        if (!config.rewardsEnabled()) return;
        if (!economyHook.available()) return;
        if (config.rewardRequiresPermission() && !player.hasPermission("quatazo.reward")) return;

        RewardDataStore.RewardRecord record = dataStore.getOrCreate(player.getUniqueId());
        // Once this flag is set the bonus is not paid again for this player's UUID.
        if (record.firstBonusGranted) return;

        double amount = config.firstTimeBonus();
        EconomyResponse response = economyHook.economy().depositPlayer(player, amount);
        // A failed or missing response leaves the record unmarked, so a later call tries the
        // deposit again.
        if (response == null || !response.transactionSuccess()) {
            plugin.getLogger().log(Level.WARNING, "[QuataZo] Failed to deposit reward for " + player.getName() + ": " + (response != null ? response.errorMessage : "no response"));
            return;
        }

        record.firstBonusGranted = true;
        record.grantedAtEpochMillis = System.currentTimeMillis();
        record.totalGranted += amount;
        record.lastGrantedBy = "AUTO";
        dataStore.saveAsync();

        if (config.notifyPlayerOnReward()) {
            notify(player, "FIRST_TIME", amount, "Thanks for installing QuataZo! You received a one-time welcome bonus.");
        }
    }

    // manual reward from admin cmd
    public boolean grantManual(Player player, double amount, String grantedBy) {
        // Unlike tryReward, there is no rewards-enabled or permission check here, and
        // firstBonusGranted is left unchanged.
        if (!economyHook.available()) return false;

        EconomyResponse response = economyHook.economy().depositPlayer(player, amount);
        if (response == null || !response.transactionSuccess()) return false;

        RewardDataStore.RewardRecord record = dataStore.getOrCreate(player.getUniqueId());
        record.totalGranted += amount;
        record.lastGrantedBy = grantedBy;

        dataStore.saveAsync();
        // The player is notified whatever the notifyPlayerOnReward setting says.
        notify(player, "MANUAL", amount, "You received a QuataZo reward from an admin.");
        return true;
    }

    private void notify(Player player, String type, double amount, String message) {
        // Fields go in this fixed order, type, amount, currency name, message, and the client must
        // read them in the same order.
        byte[] payload = new ByteIO.Writer()
            .writeString(type)
            .writeDouble(amount)
            .writeString(config.currencyName())
            .writeString(message)
            .toByteArray();
        player.sendPluginMessage(plugin, QuataZoChannels.REWARD_NOTIFY, payload);
    }
}
