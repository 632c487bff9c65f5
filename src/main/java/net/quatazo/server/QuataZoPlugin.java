/*
 * Builds the plugin's subsystems when the server enables it, connects them to the server, and
 * shuts them down on disable. onEnable creates the objects in a fixed order, so that anything
 * passed into a constructor already exists and has loaded its data. It then registers the
 * messaging channels, the connection listener and the command tree, each of which is given the
 * plugin itself. reloadQuataZo refreshes config and blacklist in place, and alertStaff sends a
 * colour-coded message to staff and the console.
 */
package net.quatazo.server;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.quatazo.server.command.QuataZoCommand;
import net.quatazo.server.config.BlacklistManager;
import net.quatazo.server.config.QuataZoConfig;
import net.quatazo.server.detection.SuspicionDetector;
import net.quatazo.server.discord.DiscordWebhook;
import net.quatazo.server.economy.EconomyHook;
import net.quatazo.server.economy.RewardDataStore;
import net.quatazo.server.economy.RewardService;
import net.quatazo.server.listener.PlayerConnectionListener;
import net.quatazo.server.log.ModLogStore;
import net.quatazo.server.network.ChallengeResponseListener;
import net.quatazo.server.network.ChallengeScheduler;
import net.quatazo.server.network.HandshakeListener;
import net.quatazo.server.network.QuataZoChannels;
import net.quatazo.server.player.SessionManager;
import net.quatazo.server.transfer.ModFileChunkListener;
import net.quatazo.server.transfer.ModFileTransferManager;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;

/**
 * QuataZo server plugin — entry point.
 * <p>
 * Lifecycle responsibilities:
 * - Initialize all subsystems (config, blacklist, sessions, reward store, file transfer...).
 * - Register plugin-messaging channels (both directions).
 * - Register the Brigadier command tree (/quatazo and alias /mw).
 * - Register the player connection listener.
 * - Clean up on disable (stop challenges, flush reward data, unregister channels).
 */
public final class QuataZoPlugin extends JavaPlugin {

    /**
     * Every field stays null until onEnable assigns it, which is why onDisable checks the two it
     * uses before calling them.
     */
    private QuataZoConfig config;
    private BlacklistManager blacklist;
    private SessionManager sessions;
    private ChallengeScheduler challengeScheduler;
    private EconomyHook economyHook;
    private RewardDataStore rewardDataStore;
    private RewardService rewardService;
    private DiscordWebhook discordWebhook;
    private ModFileTransferManager modFileTransferManager;
    private ModLogStore modLogStore;
    private SuspicionDetector suspicionDetector;

    @Override
    public void onEnable() {
        // 1. Load configuration first.
        this.config = new QuataZoConfig(this);
        // Config is loaded before anything else because RewardService and SuspicionDetector
        // receive it at construction, and the closing log line reads its flags.
        config.load();

        // 2. Blacklist, sessions, challenges, webhook.
        this.blacklist = new BlacklistManager(this);
        blacklist.load();

        this.sessions = new SessionManager();
        this.challengeScheduler = new ChallengeScheduler(this);
        this.discordWebhook = new DiscordWebhook(this);

        // 3. Economy.
        this.economyHook = new EconomyHook(this);
        // The economy hook is set up and the reward data loaded before RewardService is built,
        // since the service is handed both objects directly along with config.
        economyHook.setup();
        this.rewardDataStore = new RewardDataStore(this);
        rewardDataStore.load();
        this.rewardService = new RewardService(this, config, economyHook, rewardDataStore);

        // 4. File transfer + log + detection.
        this.modFileTransferManager = new ModFileTransferManager(this);
        this.modLogStore = new ModLogStore(this);
        // SuspicionDetector takes only the config, not the plugin.
        this.suspicionDetector = new SuspicionDetector(config);

        // 5. Plugin-messaging channels (both directions).
        Messenger messenger = getServer().getMessenger();
        // Incoming channels are bound to a listener instance that receives the client's messages.
        // Outgoing channels are only registered here, which Bukkit requires before the plugin can
        // send on them.
        messenger.registerIncomingPluginChannel(this, QuataZoChannels.HANDSHAKE, new HandshakeListener(this));
        messenger.registerOutgoingPluginChannel(this, QuataZoChannels.CHALLENGE_REQUEST);
        messenger.registerIncomingPluginChannel(this, QuataZoChannels.CHALLENGE_RESPONSE, new ChallengeResponseListener(this));
        messenger.registerOutgoingPluginChannel(this, QuataZoChannels.REWARD_NOTIFY);
        messenger.registerOutgoingPluginChannel(this, QuataZoChannels.MOD_FILE_REQUEST);
        messenger.registerIncomingPluginChannel(this, QuataZoChannels.MOD_FILE_CHUNK, new ModFileChunkListener(this));

        // 6. Event listeners.
        getServer().getPluginManager().registerEvents(new PlayerConnectionListener(this), this);

        // 7. Brigadier commands (/quatazo + /mw alias).
        QuataZoCommand quataZoCommand = new QuataZoCommand(this);
        // The command is registered through Paper's COMMANDS lifecycle event rather than directly.
        // The QuataZoCommand object is created once, but build() runs inside the handler each time
        // the event fires. "mw" is the alias and the string is the description shown to players.
        getLifecycleManager().registerEventHandler(
            LifecycleEvents.COMMANDS,
            event -> event.registrar().register(
                quataZoCommand.build().build(),
                "QuataZo admin & info commands",
                List.of("mw")
            )
        );

        // The startup line reports the strict-mode and rewards flags as read from the freshly
        // loaded config.
        getLogger().info("[QuataZo] v" + getDescription().getVersion() + " enabled. Strict mode: "
            + (config.strictModeEnabled() ? "ON" : "off")
            + ", rewards: " + (config.rewardsEnabled() ? "on" : "off") + ".");
    }

    @Override
    public void onDisable() {
        // The null checks cover a disable that happens before onEnable reached these assignments.
        if (challengeScheduler != null) {
            challengeScheduler.stopAll();
        }
        if (rewardDataStore != null) {
            rewardDataStore.saveNow();
        }
        // Unregister all plugin-messaging channels owned by this plugin.
        getServer().getMessenger().unregisterIncomingPluginChannel(this);
        // Calling the unregister methods with only the plugin removes every channel it registered,
        // in both directions.
        getServer().getMessenger().unregisterOutgoingPluginChannel(this);
    }

    /**
     * Reloads config + blacklist.
     */
    public void reloadQuataZo() {
        // The existing config and blacklist objects are reloaded in place, so other subsystems
        // keep the same references; nothing else is rebuilt.
        config.load();
        blacklist.load();
    }

    /**
     * Notify all online players with quatazo.admin of a message (supports
     * legacy & color codes, e.g. "&e...").
     */
    public void alertStaff(String legacyText) {
        // The text is parsed once with '&' as the code prefix, for example "&eHi" gives a yellow
        // "Hi", and the same component is sent to every recipient.
        Component component = LegacyComponentSerializer.legacyAmpersand().deserialize(legacyText);
        for (CommandSender sender : Bukkit.getOnlinePlayers()) {
            // Only online players holding quatazo.admin are messaged. The console copy below
            // strips '&' followed by 0-9, a-f, k-o or r, so "&eHi &lall" is logged as "Hi all".
            if (sender.hasPermission("quatazo.admin")) {
                sender.sendMessage(component);
            }
        }
        // Also log to console, with color codes stripped.
        getLogger().info("[QuataZo] " + legacyText.replaceAll("&[0-9a-fk-or]", ""));
    }

    /**
     * Each accessor returns the field as-is, so it is null if called before onEnable has assigned
     * it.
     */
    public QuataZoConfig config() {
        return config;
    }

    public BlacklistManager blacklist() {
        return blacklist;
    }

    public SessionManager sessions() {
        return sessions;
    }

    public ChallengeScheduler challengeScheduler() {
        return challengeScheduler;
    }

    public EconomyHook economyHook() {
        return economyHook;
    }

    public RewardDataStore rewardDataStore() {
        return rewardDataStore;
    }

    public RewardService rewardService() {
        return rewardService;
    }

    public DiscordWebhook discordWebhook() {
        return discordWebhook;
    }

    public ModFileTransferManager modFileTransferManager() {
        return modFileTransferManager;
    }

    public ModLogStore modLogStore() {
        return modLogStore;
    }

    public SuspicionDetector suspicionDetector() {
        return suspicionDetector;
    }
}
