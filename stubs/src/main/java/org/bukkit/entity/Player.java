// Stand-in for the Paper API (Bukkit): an online player of the stand-in server, who holds exactly the
// permissions named at join ("op" holds all) and prints what the real client would show.
package org.bukkit.entity;

import java.util.HexFormat;
import java.util.Set;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public class Player extends OfflinePlayer implements CommandSender {

    private final Server server;
    private final Set<String> permissions;
    private volatile BiConsumer<String, byte[]> client;

    public Player(Server server, String name, Set<String> permissions) {
        super(Server.offlineId(name), name);
        this.server = server;
        this.permissions = permissions;
    }

    /** Stand-in host: the client that receives this player's plugin messages. */
    public void connect(BiConsumer<String, byte[]> receiver) {
        this.client = receiver;
    }

    public boolean isOnline() {
        return server.getPlayerExact(getName()) == this;
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains("op") || permissions.contains(permission);
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[" + getName() + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    public void kickPlayer(String reason) {
        if (isOnline()) {
            server.print("[" + getName() + " kicked] " + reason.replaceAll("\u00a7.", ""));
            server.quit(this);
        }
    }

    public void banPlayer(String reason) {
        server.ban(getName());
        server.print("[" + getName() + " banned] " + reason);
    }

    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!isOnline()) {
            return;
        }
        server.print("[" + getName() + " <- " + channel + "] " + HexFormat.of().formatHex(message));
        BiConsumer<String, byte[]> receiver = client;
        if (receiver != null) {
            receiver.accept(channel, message);
        }
    }
}
