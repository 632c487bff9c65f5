package net.quatazo.server.player;

import java.util.List;
import java.util.UUID;

import net.quatazo.server.network.ByteIO;

/**
 * What the server knows of one connected player's QuataZo client: the last
 * handshake and the state of the active challenges.
 */
public final class PlayerSession {

    private final UUID playerId;
    private boolean handshaked;
    private String clientModVersion = "";
    private List<ByteIO.ModEntry> mods = List.of();
    private List<String> resourcePacks = List.of();
    private boolean verified;
    private int missedChallenges;
    private int pendingChallengeId = -1;
    private int pendingNonce;
    private long pendingChallengeSentAt;

    public PlayerSession(UUID playerId) {
        this.playerId = playerId;
    }

    public UUID playerId() {
        return playerId;
    }

    public synchronized void applyHandshake(String clientModVersion, List<ByteIO.ModEntry> mods, List<String> resourcePacks) {
        this.clientModVersion = clientModVersion;
        this.mods = List.copyOf(mods);
        this.resourcePacks = List.copyOf(resourcePacks);
        this.handshaked = true;
    }

    public synchronized boolean hasHandshaked() {
        return handshaked;
    }

    public synchronized String clientModVersion() {
        return clientModVersion;
    }

    public synchronized List<ByteIO.ModEntry> mods() {
        return mods;
    }

    public synchronized List<String> resourcePacks() {
        return resourcePacks;
    }

    public synchronized boolean isVerified() {
        return verified;
    }

    public synchronized void setVerified(boolean verified) {
        this.verified = verified;
    }

    public synchronized int missedChallenges() {
        return missedChallenges;
    }

    /** Counts one more missed challenge; returns the new count. */
    public synchronized int incrementMissedChallenges() {
        return ++missedChallenges;
    }

    /** The id of the challenge awaiting an answer, or -1 when none. */
    public synchronized int pendingChallengeId() {
        return pendingChallengeId;
    }

    public synchronized int pendingNonce() {
        return pendingNonce;
    }

    /** When the pending challenge was sent, in epoch millis. */
    public synchronized long pendingChallengeSentAt() {
        return pendingChallengeSentAt;
    }

    public synchronized void setPendingChallenge(int challengeId, int nonce) {
        this.pendingChallengeId = challengeId;
        this.pendingNonce = nonce;
        this.pendingChallengeSentAt = System.currentTimeMillis();
    }

    public synchronized void clearPendingChallenge() {
        this.pendingChallengeId = -1;
    }
}
