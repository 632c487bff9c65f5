// Stand-in for the Paper API (Bukkit): plugin-message channels; incoming messages go to the channel's listener.
package org.bukkit.plugin.messaging;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Messenger {

    private final Map<String, PluginMessageListener> incoming = new ConcurrentHashMap<>();
    private final Set<String> outgoing = ConcurrentHashMap.newKeySet();

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        // One listener per channel is kept and a later one replaces it, unlike Bukkit, which keeps
        // them all.
        incoming.put(channel, listener);
    }

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.add(channel);
    }

    public void unregisterIncomingPluginChannel(Plugin plugin) {
        // Every channel is dropped whatever plugin is passed, whereas Bukkit removes only that
        // plugin's channels.
        incoming.clear();
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin) {
        outgoing.clear();
    }

    public Set<String> getIncomingChannels() {
        return Set.copyOf(incoming.keySet());
    }

    public Set<String> getOutgoingChannels() {
        return Set.copyOf(outgoing);
    }

    /** Stand-in host: a message from a player's client. */
    public void dispatch(Player player, String channel, byte[] message) {
        PluginMessageListener listener = incoming.get(channel);
        if (listener != null) {
            listener.onPluginMessageReceived(channel, player, message);
        }
    }
}
