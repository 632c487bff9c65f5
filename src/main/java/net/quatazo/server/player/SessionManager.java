package net.quatazo.server.player;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sessions of the players online, safe to use from plugin-message
 * handlers and timers alike.
 */
public final class SessionManager {

    private final Map<UUID, PlayerSession> sessions = new ConcurrentHashMap<>();

    public PlayerSession getOrCreate(UUID playerId) {
        return sessions.computeIfAbsent(playerId, PlayerSession::new);
    }

    public Optional<PlayerSession> get(UUID playerId) {
        return Optional.ofNullable(sessions.get(playerId));
    }

    public void remove(UUID playerId) {
        sessions.remove(playerId);
    }

    /** A live, read-only view of every session. */
    public Map<UUID, PlayerSession> all() {
        return Collections.unmodifiableMap(sessions);
    }
}
