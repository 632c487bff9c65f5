/*
 * Creates a session for each joining player and, unless they hold the bypass permission and when
 * strict enforcement applies, schedules a one-shot check that kicks them if no handshake is
 * recorded by the end of the grace period. On quit it stops the player's challenge timer and then
 * drops their session.
 */
package net.quatazo.server.listener;

import net.quatazo.server.QuataZoPlugin;
import net.quatazo.server.player.PlayerSession;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Initializes or releases per-player sessions and, on strict mode, enforces
 * that the player has handshaked with the mod within the configured grace
 * period after joining.
 */
public final class PlayerConnectionListener implements Listener {

    private final QuataZoPlugin plugin;

    public PlayerConnectionListener(QuataZoPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The session is created before any permission check, so bypassing and non-strict players
        // still get one.
        plugin.sessions().getOrCreate(player.getUniqueId());

        if (player.hasPermission("quatazo.bypass")) {
            return;
        }

        // Enforcement applies server-wide through config, or to a single player through the
        // permission.
        boolean strict = plugin.config().strictModeEnabled()
                || player.hasPermission("quatazo.required");
        if (!strict) {
            return;
        }

        // Seconds become ticks at 20 per second, with a floor of one second: a grace of 0 gives 20
        // ticks, and a grace of 10 gives 200.
        long graceTicks = 20L * Math.max(1, plugin.config().gracePeriodSeconds());
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // The task holds the Player captured at join and does nothing if they have already
            // left.
            if (!player.isOnline()) {
                return;
            }
            // A missing session, such as one removed on quit, counts as not handshaked.
            boolean handshaked = plugin.sessions().get(player.getUniqueId())
                    .map(PlayerSession::hasHandshaked)
                    .orElse(false);
            if (!handshaked) {
                player.kickPlayer(ChatColor.translateAlternateColorCodes('&',
                        plugin.config().strictKickMessage()));
            }
        }, graceTicks);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // The timer is cancelled before the session is removed.
        plugin.challengeScheduler().stopFor(player.getUniqueId());
        plugin.sessions().remove(player.getUniqueId());
    }
}
