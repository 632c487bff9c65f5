// Stand-in for the Paper server itself: loads one plugin from a class loader, holds the players, routes
// events and plugin messages, ticks the scheduler, and prints what players and the console would see.
package org.bukkit;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Bukkit's Server is an interface; here it is a final class that also drives the host through
 * load, join, quit, ban, tick and dispatch.
 */
public final class Server {

    private final File folder;
    private final Consumer<String> out;
    private final Messenger messenger = new Messenger();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Commands commands = new Commands();
    private final Map<String, Player> online = new ConcurrentHashMap<>();
    private final Map<UUID, OfflinePlayer> known = new ConcurrentHashMap<>();
    private final Set<String> banned = ConcurrentHashMap.newKeySet();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print("[CONSOLE] " + PlainTextComponentSerializer.plainText().serialize(message));
        }
    };
    private JavaPlugin plugin;

    /** A server in the given folder that prints each line to out; Vault is always present. */
    public Server(File folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
        // Vault is registered as an empty plugin when the server is built, so lookups for Vault
        // succeed without any Vault code present.
        pluginManager.addPlugin("Vault", new org.bukkit.plugin.Plugin() { });
        Bukkit.setServer(this);
    }

    /** Reads plugin.yml from the loader, creates its main class, enables it and registers its commands. */
    public JavaPlugin load(ClassLoader loader) throws IOException, ReflectiveOperationException {
        YamlConfiguration yml;
        try (Reader reader = new InputStreamReader(loader.getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8)) {
            yml = YamlConfiguration.loadConfiguration(reader);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yml.getString("name", null), yml.getString("version", null));
        plugin = (JavaPlugin) loader.loadClass(yml.getString("main", null)).getConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), loader);
        pluginManager.addPlugin(description.getName(), plugin);
        plugin.onEnable();
        plugin.getLifecycleManager().fire(LifecycleEvents.COMMANDS, new LifecycleEvents.CommandsEvent(commands));
        return plugin;
    }

    /** Disables the plugin. */
    public void stop() {
        plugin.onDisable();
    }

    /** Registers the stand-in economy with Vault's services. */
    public void registerEconomy() {
        servicesManager.register(Economy.class, new Economy(), pluginManager.getPlugin("Vault"));
    }

    /** A player joins with exactly these permissions ("op" = all); a banned name is refused (null). */
    public Player join(String name, Collection<String> permissions) {
        if (banned.contains(name.toLowerCase(Locale.ROOT))) {
            print("[" + name + " refused] banned from this server");
            return null;
        }
        Player player = new Player(this, name, Set.copyOf(permissions));
        online.put(name.toLowerCase(Locale.ROOT), player);
        known.put(player.getUniqueId(), player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** The player leaves (or was kicked). */
    public void quit(Player player) {
        if (online.remove(player.getName().toLowerCase(Locale.ROOT), player)) {
            pluginManager.callEvent(new PlayerQuitEvent(player));
        }
    }

    /** Stand-in host: this name may not join again. */
    public void ban(String name) {
        banned.add(name.toLowerCase(Locale.ROOT));
    }

    public void dispatch(CommandSender sender, String line) {
        commands.dispatch(sender, line);
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        return commands.suggest(sender, line);
    }

    public void tick(long ticks) {
        scheduler.tick(ticks);
    }

    public void print(String line) {
        out.accept(line);
    }

    public File getFolder() {
        return folder;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    public Player getPlayerExact(String name) {
        return online.get(name.toLowerCase(Locale.ROOT));
    }

    public Player getPlayer(UUID id) {
        return known.get(id) instanceof Player player && player.isOnline() ? player : null;
    }

    /** The UUID an offline-mode server gives a name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * This stub always derives the offline-mode UUID from the name; a Paper server in online mode
     * resolves the name to the account's UUID instead.
     */
    public OfflinePlayer getOfflinePlayer(String name) {
        UUID id = offlineId(name);
        return known.getOrDefault(id, new OfflinePlayer(id, name));
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        return known.getOrDefault(id, new OfflinePlayer(id, null));
    }
}
