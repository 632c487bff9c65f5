/*
 * Decodes each chunk message as request id, chunk index, chunk count and a length-prefixed byte
 * array, in that order, and passes them to the transfer manager. Any exception, whether from bad
 * input or from acceptChunk itself, is caught and logged as a warning with the sender's name, so
 * it never leaves the handler.
 */
package net.quatazo.server.transfer;

import java.util.logging.Level;

import net.quatazo.server.QuataZoPlugin;
import net.quatazo.server.network.ByteIO;

import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Reads each chunk of a requested mod file and hands it to the
 * ModFileTransferManager.
 */
public final class ModFileChunkListener implements PluginMessageListener {

    private final QuataZoPlugin plugin;

    public ModFileChunkListener(QuataZoPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        try {
            ByteIO.Reader reader = new ByteIO.Reader(message);
            int requestId = reader.readVarInt();
            int chunkIndex = reader.readVarInt();
            int chunkCount = reader.readVarInt();
            byte[] data = reader.readBytes();
            plugin.modFileTransferManager().acceptChunk(player, requestId, chunkIndex, chunkCount, data);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING,
                    "[QuataZo] Malformed mod file chunk from " + player.getName(), e);
        }
    }
}
