/*
 * Runs one repeating timer per player, keyed by UUID in a concurrent map. Each run first expires a
 * pending challenge older than the timeout. Expiry marks the session unverified, counts the miss
 * and may kick the player. The run then issues a fresh challenge whenever none is pending. A
 * challenge is a counter-based id plus a random nonce, stored on the session and sent as two
 * var-ints on the challenge request channel. Timers end when the player is offline, or through
 * stopFor or stopAll.
 */
package net.quatazo.server.network;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.quatazo.server.QuataZoPlugin;
import net.quatazo.server.player.PlayerSession;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Periodically sends challenge requests to every connected player and escalates
 * missed responses in strict mode.
 */
public final class ChallengeScheduler {

    private final QuataZoPlugin plugin;
    private final Map<UUID, BukkitTask> tasks = new ConcurrentHashMap<>();
    /**
     * incrementAndGet makes the first id 1, so ids stay clear of the -1 "nothing pending" value
     * the session uses.
     */
    private final AtomicInteger challengeIdCounter = new AtomicInteger(0);
    private final SecureRandom random = new SecureRandom();

    public ChallengeScheduler(QuataZoPlugin plugin) {
        this.plugin = plugin;
    }

    public void startFor(Player player) {
        UUID id = player.getUniqueId();
        // Only one timer is kept per player, so repeated calls are ignored.
        if (tasks.containsKey(id)) {
            return;
        }
        // Seconds become ticks, at least 20: an interval of 30 gives 600. The first run also waits
        // one full period.
        long periodTicks = 20L * Math.max(1, plugin.config().challengeIntervalSeconds());
        BukkitTask task = plugin.getServer().getScheduler().runTaskTimer(plugin,
                () -> {
                    Player online = plugin.getServer().getPlayer(id);
                    // A player who went offline cancels and unregisters their own timer.
                    if (online == null || !online.isOnline()) {
                        stopFor(id);
                        return;
                    }
                    checkTimeoutAndSendNext(online);
                },
                periodTicks, periodTicks);
        tasks.put(id, task);
    }

    private void checkTimeoutAndSendNext(Player player) {
        plugin.sessions().get(player.getUniqueId()).ifPresent(session -> {
            if (session.pendingChallengeId() != -1) {
                long timeoutMillis = 1000L * plugin.config().challengeTimeoutSeconds();
                // Elapsed time must strictly exceed the timeout. Expiry is only noticed at the
                // next timer run, so with a 5 s timeout and a 30 s interval it is detected about
                // 30 s after sending.
                if (System.currentTimeMillis() - session.pendingChallengeSentAt() > timeoutMillis) {
                    session.setVerified(false);
                    int missed = session.incrementMissedChallenges();
                    session.clearPendingChallenge();
                    handleMissedChallenge(player, missed);
                }
            }
            // This check runs again after a possible clear, so an expired challenge is replaced in
            // the same run.
            if (session.pendingChallengeId() == -1) {
                sendChallenge(player, session);
            }
        });
    }

    private void handleMissedChallenge(Player player, int missedCount) {
        // Bypass players still have misses counted on their session but are never kicked.
        if (player.hasPermission("quatazo.bypass")) {
            return;
        }
        boolean strictEnforced = plugin.config().strictModeEnabled()
                || player.hasPermission("quatazo.required");
        if (!strictEnforced) {
            return;
        }
        // With a maximum of 3, the kick happens on the miss that brings the session's count to 3.
        if (missedCount >= plugin.config().maxMissedChallenges()) {
            player.kickPlayer(ChatColor.translateAlternateColorCodes('&',
                    plugin.config().strictKickMessage()));
        }
    }

    private void sendChallenge(Player player, PlayerSession session) {
        int challengeId = challengeIdCounter.incrementAndGet();
        int nonce = random.nextInt();
        // The challenge is stored before sending so a response can be matched against it.
        session.setPendingChallenge(challengeId, nonce);

        byte[] payload = new ByteIO.Writer()
                .writeVarInt(challengeId)
                .writeVarInt(nonce)
                .toByteArray();
        player.sendPluginMessage(plugin, QuataZoChannels.CHALLENGE_REQUEST, payload);
    }

    public void stopFor(UUID playerId) {
        BukkitTask task = tasks.remove(playerId);
        if (task != null) {
            task.cancel();
        }
    }

    public void stopAll() {
        // All tasks are cancelled first, then the map is emptied.
        tasks.values().forEach(BukkitTask::cancel);
        tasks.clear();
    }
}
