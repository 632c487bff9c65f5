/*
 * Checks a client's answer to the server's pending challenge and updates that player's session
 * with the verdict. The payload is two VarInts, the echoed challenge id and a response hash. The
 * hash is compared with ChallengeCrypto.computeResponse over that id and the nonce stored in the
 * session. A correct answer marks the session verified and asks the reward service to reward the
 * player; a wrong one marks it unverified and counts a missed challenge.
 */
package net.quatazo.server.network;

import java.util.logging.Level;

import net.quatazo.server.QuataZoPlugin;

import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

public final class ChallengeResponseListener implements PluginMessageListener {

    private final QuataZoPlugin plugin;

    public ChallengeResponseListener(QuataZoPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        try {
            ByteIO.Reader reader = new ByteIO.Reader(message);
            int returnedChallengeId = reader.readVarInt();
            int responseHash = reader.readVarInt();

            // A player with no session is ignored silently.
            plugin.sessions().get(player.getUniqueId()).ifPresent(session -> {
                // A reply for any challenge other than the pending one is dropped without penalty,
                // and the pending challenge stays in place.
                if (session.pendingChallengeId() != returnedChallengeId) {
                    return;
                }
                int nonce = session.pendingNonce();
                int expected = ChallengeCrypto.computeResponse(returnedChallengeId, nonce);
                // The nonce is read and the expected hash computed before the pending challenge is
                // cleared; the clearing happens on both outcomes.
                session.clearPendingChallenge();
                if (expected == responseHash) {
                    session.setVerified(true);
                    plugin.rewardService().tryReward(player);
                } else {
                    session.setVerified(false);
                    session.incrementMissedChallenges();
                    plugin.getLogger().warning(
                            "[QuataZo] Invalid challenge response from " + player.getName());
                }
            });
        } catch (Exception e) {
            // Any exception, whether from decoding a short or bad payload or from the session and
            // reward calls, is logged with its stack trace rather than thrown out of the messaging
            // callback.
            plugin.getLogger().log(Level.WARNING,
                    "[QuataZo] Malformed challenge response from " + player.getName(), e);
        }
    }
}
