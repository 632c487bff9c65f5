// Stand-in for the Paper API (Bukkit): a player known to the server, online or not.
package org.bukkit;

import java.util.UUID;

public class OfflinePlayer {

    private final UUID id;
    private final String name;

    public OfflinePlayer(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getUniqueId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
