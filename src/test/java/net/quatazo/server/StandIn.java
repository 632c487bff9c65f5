package net.quatazo.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.quatazo.server.player.PlayerSession;
import net.quatazo.standin.Client;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/** The plugin loaded by the stand-in server in a test's folder, with every line the server printed. */
final class StandIn {

    final List<String> out = new CopyOnWriteArrayList<>();
    final Server server;
    final QuataZoPlugin plugin;

    StandIn(Path folder, boolean economy) throws Exception {
        // CopyOnWriteArrayList lets printed and count read the lines while new ones are still
        // being added.
        server = new Server(folder.toFile(), out::add);
        if (economy) {
            server.registerEconomy();
        }
        plugin = (QuataZoPlugin) server.load(StandIn.class.getClassLoader());
    }

    /** Sets config.yml keys (path, value, path, value...) and reloads the plugin. */
    void config(Object... pathsAndValues) throws IOException {
        // Edits the same file the plugin reads; a change takes effect only after reloadQuataZo.
        File file = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // Arguments come in pairs. An odd count throws ArrayIndexOutOfBoundsException, and a path
        // that is not a String throws ClassCastException.
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            yaml.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
        yaml.save(file);
        plugin.reloadQuataZo();
    }

    /** A player joins with these permissions, and its client stand-in sends a handshake. */
    Player handshake(String name, String version, List<String> mods, String... permissions) {
        Player player = server.join(name, List.of(permissions));
        new Client(server, player).handshake(version, mods, List.of());
        return player;
    }

    void command(String line) {
        server.dispatch(server.getConsoleSender(), line);
    }

    PlayerSession session(Player player) {
        // Fails when the player has no session, for example after quitting.
        return plugin.sessions().get(player.getUniqueId()).orElseThrow();
    }

    boolean printed(String text) {
        // This is a substring match on any line, so a short text can also match unrelated lines.
        return out.stream().anyMatch(line -> line.contains(text));
    }

    long count(String text) {
        return out.stream().filter(line -> line.contains(text)).count();
    }
}
