/*
 * Builds the /quatazo Brigadier command tree and implements each subcommand as a handler that
 * reads its arguments from the command context, calls one of the plugin's services (sessions, mod
 * log store, blacklist, file transfer, reward store and reward service) and reports back to the
 * sender in gold or red text. Permission checks sit on the tree nodes, so a handler runs only once
 * its node's permission check has passed. Each handler returns Command.SINGLE_SUCCESS when the
 * action was carried out or the report was sent, and 0 when it refuses or fails. Variants with and
 * without a trailing reason or amount delegate to one shared method, and only the default value
 * they pass differs.
 */
package net.quatazo.server.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.quatazo.server.QuataZoPlugin;
import net.quatazo.server.config.BlacklistManager;
import net.quatazo.server.economy.RewardDataStore;
import net.quatazo.server.log.ModLogStore;
import net.quatazo.server.network.ByteIO;
import net.quatazo.server.player.PlayerSession;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The /quatazo command tree (Brigadier-based command).
 * In addition to the admin-only subcommands, any player can run
 * {@code /quatazo reward status [player]}, restricted to their own record unless they
 * hold {@code quatazo.admin.reward}.
 */
public final class QuataZoCommand {

    /**
     * Shared entry point to every service the handlers use; nothing else is stored, so each
     * command reads the current config, blacklist and sessions from the plugin at run time.
     */
    private final QuataZoPlugin plugin;

    public QuataZoCommand(QuataZoPlugin plugin) {
        this.plugin = plugin;
    }

    /** Builds the /quatazo literal node. */
    public LiteralArgumentBuilder<CommandSourceStack> build() {
        // Each requires() on a literal hides that whole subtree from senders without the
        // permission, so it is neither suggested nor executable for them; version and reward
        // status carry no check. An executes() on a node that also has a child makes the child
        // optional, and greedyString() takes the rest of the input, spaces included, which is why
        // reason must stay the last argument.
        return Commands.literal("quatazo")
                .then(Commands.literal("inspect")
                        .requires(src -> src.getSender().hasPermission("quatazo.admin.inspect"))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests(this::suggestOnlinePlayers)
                                .executes(this::inspect)))
                .then(Commands.literal("search")
                        .requires(src -> src.getSender().hasPermission("quatazo.admin.search"))
                        .then(Commands.argument("modid", StringArgumentType.word())
                                .executes(this::search)))
                .then(Commands.literal("reload")
                        .requires(src -> src.getSender().hasPermission("quatazo.admin.reload"))
                        .executes(this::reload))
                .then(Commands.literal("blacklist")
                        .requires(src -> src.getSender().hasPermission("quatazo.admin.blacklist"))
                        .then(Commands.literal("list").executes(this::blacklistList))
                        .then(Commands.literal("add")
                                .then(Commands.argument("modid", StringArgumentType.word())
                                        .then(Commands.argument("action", StringArgumentType.word())
                                                // custom action [reason...]
                                                .executes(this::blacklistAddNoReason)
                                                .then(Commands.argument("reason", StringArgumentType.greedyString())
                                                        .executes(this::blacklistAdd)))))
                        .then(Commands.literal("addhash")
                                .then(Commands.argument("sha256", StringArgumentType.word())
                                        .then(Commands.argument("action", StringArgumentType.word())
                                                .executes(this::blacklistAddHashNoReason)
                                                .then(Commands.argument("reason", StringArgumentType.greedyString())
                                                        .executes(this::blacklistAddHash)))))
                        .then(Commands.literal("remove")
                                .then(Commands.argument("modid", StringArgumentType.word())
                                        .executes(this::blacklistRemove))))
                .then(Commands.literal("download")
                        .requires(src -> src.getSender().hasPermission("quatazo.admin.download"))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests(this::suggestOnlinePlayers)
                                .then(Commands.argument("modid", StringArgumentType.word())
                                        .executes(this::download))))
                .then(Commands.literal("kick")
                        .requires(src -> src.getSender().hasPermission("quatazo.admin.kick"))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests(this::suggestOnlinePlayers)
                                .executes(this::kickNoReason)
                                .then(Commands.argument("reason", StringArgumentType.greedyString())
                                        .executes(this::kick))))
                .then(Commands.literal("stats")
                        .requires(src -> src.getSender().hasPermission("quatazo.admin.stats"))
                        .executes(this::stats))
                .then(Commands.literal("version")
                        .executes(this::version))
                .then(Commands.literal("reward")
                        .then(Commands.literal("status")
                                .executes(this::rewardStatusSelf)
                                .then(Commands.argument("player", StringArgumentType.word())
                                        .suggests(this::suggestOnlinePlayers)
                                        .requires(src -> src.getSender().hasPermission("quatazo.admin.reward"))
                                        .executes(this::rewardStatusOther)))
                        .then(Commands.literal("grant")
                                .requires(src -> src.getSender().hasPermission("quatazo.admin.reward.grant"))
                                .then(Commands.argument("player", StringArgumentType.word())
                                        .suggests(this::suggestOnlinePlayers)
                                        // default: configured first-time-bonus
                                        .executes(this::rewardGrantDefault)
                                        // explicit amount
                                        .then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.01))
                                                .executes(this::rewardGrantAmount)))));
    }

    /**
     * Suggests online player names for any player argument. The typed prefix and each name are
     * lowercased with Locale.ROOT, so typing "al" offers "Alex"; an empty prefix matches every
     * name, since every string starts with "".
     */
    private CompletableFuture<Suggestions> suggestOnlinePlayers(CommandContext<CommandSourceStack> ctx,
                                                                 SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(remaining))
                .forEach(builder::suggest);
        return builder.buildFuture();
    }

    // ---- inspect -------------------------------------------------------------------------
    // inspect works for offline players too: live session data is shown when available, otherwise
    // the last persisted snapshot is shown instead.
    private int inspect(CommandContext<CommandSourceStack> ctx) {
        // Live session data wins over stored data only when the player is online and has finished
        // the handshake; every other case falls through to the persisted snapshot below.
        CommandSender sender = ctx.getSource().getSender();
        String name = StringArgumentType.getString(ctx, "player");
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            // A player can be online without a session entry, so a missing session is treated like
            // a missing handshake rather than as an error.
            PlayerSession session = plugin.sessions().get(online.getUniqueId()).orElse(null);
            if (session != null && session.hasHandshaked()) {
                sender.sendMessage(info("--- QuataZo: " + online.getName() + " (online) ---"));
                sender.sendMessage(info("Client mod version: " + session.clientModVersion()));
                sender.sendMessage(info("Verified: " + (session.isVerified() ? "yes" : "no")
                        + " (missed challenges: " + session.missedChallenges() + ")"));
                sendModList(sender, session.mods());
                sender.sendMessage(info("Resource packs (" + session.resourcePacks().size() + "): "
                        + String.join(", ", session.resourcePacks())));
                return Command.SINGLE_SUCCESS;
            }
        }
        // Offline fallback (or player online but never handshaked) - use prior data instead.
        OfflinePlayer target = online != null ? online : Bukkit.getOfflinePlayer(name);
        var snapshot = plugin.modLogStore().load(target.getUniqueId());
        // An empty snapshot means nothing was ever stored for this UUID; this still counts as
        // success, because the report itself is the command's result.
        if (snapshot.isEmpty()) {
            sender.sendMessage(info(name + " has no recorded QuataZo data (never handshaked)."));
            return Command.SINGLE_SUCCESS;
        }
        ModLogStore.Snapshot s = snapshot.get();
        // Uses the server's default time zone, so the printed time depends on the host's settings,
        // e.g. "2024-03-05 14:07" style minutes precision.
        String lastSeen = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault())
                .format(Instant.ofEpochMilli(s.lastSeenEpochMillis()));
        sender.sendMessage(info("--- QuataZo: " + s.playerName() + " (offline, last recorded " + lastSeen + ") ---"));
        sender.sendMessage(info("Client mod version: " + s.clientModVersion()));
        sendModList(sender, s.mods());
        sender.sendMessage(info("Resource packs (" + s.resourcePacks().size() + "): "
                + String.join(", ", s.resourcePacks())));
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Shared by the live and the snapshot branch of inspect, so both list mods in the same format.
     */
    private void sendModList(CommandSender sender, List<ByteIO.ModEntry> mods) {
        sender.sendMessage(info("Mods (" + mods.size() + "):"));
        for (ByteIO.ModEntry mod : mods) {
            // Shortens a hash to its first 12 characters plus "..."; a 64-character hex hash
            // prints 12 characters, a shorter one prints whole, and an empty hash adds no suffix
            // at all.
            String hashSuffix = mod.sha256().isEmpty() ? ""
                    : " [" + mod.sha256().substring(0, Math.min(12, mod.sha256().length())) + "...]";
            sender.sendMessage(info("  " + mod.id() + " (" + mod.name() + ") @" + mod.version() + hashSuffix));
        }
    }

    // ---- search --------------------------------------------------------------------------
    private int search(CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();
        // The query is lowercased once here and matched as a substring against lowercased ids and
        // names, so "sodium" also matches an id like "sodium-extra"; the echoed query in the reply
        // is the lowercased form.
        String modId = StringArgumentType.getString(ctx, "modid").toLowerCase(Locale.ROOT);
        // Only sessions that finished the handshake are searched, because earlier sessions have no
        // reported mod list to match against.
        List<String> matches = plugin.sessions().all().values().stream()
                .filter(PlayerSession::hasHandshaked)
                .filter(session -> session.mods().stream().anyMatch(m ->
                        m.id().toLowerCase(Locale.ROOT).contains(modId)
                                || m.name().toLowerCase(Locale.ROOT).contains(modId)))
                .map(session -> Bukkit.getOfflinePlayer(session.playerId()).getName())
                .filter(Objects::nonNull)
                .toList();
        if (matches.isEmpty()) {
            sender.sendMessage(info("No online players report a mod matching '" + modId + "'."));
        } else {
            sender.sendMessage(info("Players with mod matching '" + modId + "': " + String.join(", ", matches)));
        }
        return Command.SINGLE_SUCCESS;
    }

    // ---- reload --------------------------------------------------------------------------
    private int reload(CommandContext<CommandSourceStack> ctx) {
        // Reloading is done wholly by the plugin; this handler only confirms, so a failure inside
        // the reload is not reported here as an error.
        plugin.reloadQuataZo();
        ctx.getSource().getSender().sendMessage(info("QuataZo config & blacklist reloaded."));
        return Command.SINGLE_SUCCESS;
    }

    // ---- blacklist -----------------------------------------------------------------------
    private int blacklistList(CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();
        List<BlacklistManager.Entry> entries = plugin.blacklist().entries();
        // An empty blacklist gets its own message so the sender does not see an empty reply.
        if (entries.isEmpty()) {
            sender.sendMessage(info("Blacklist is empty."));
            return Command.SINGLE_SUCCESS;
        }
        for (BlacklistManager.Entry entry : entries) {
            // Each line shows id, match type, action and reason, e.g. "examplemod [PREFIX/KICK]:
            // reason text".
            sender.sendMessage(info(entry.id() + " [" + entry.match() + "/" + entry.action() + "]: " + entry.reason()));
        }
        return Command.SINGLE_SUCCESS;
    }

    private int blacklistAdd(CommandContext<CommandSourceStack> ctx)
            { return doBlacklistAdd(ctx, StringArgumentType.getString(ctx, "reason")); }
    /**
     * Passes null rather than a default string so doBlacklistAdd can build a default reason that
     * names the mod.
     */
    private int blacklistAddNoReason(CommandContext<CommandSourceStack> ctx)
            { return doBlacklistAdd(ctx, null); }

    /**
     * Entries added here always use PREFIX matching; the command offers no way to choose another
     * match type, and the mod id is stored as typed, without lowercasing.
     */
    private int doBlacklistAdd(CommandContext<CommandSourceStack> ctx, String reasonArg) {
        CommandSender sender = ctx.getSource().getSender();
        String modId = StringArgumentType.getString(ctx, "modid");
        String actionRaw = StringArgumentType.getString(ctx, "action");
        BlacklistManager.Action action;
        try {
            // Uppercasing lets "kick_ban" or "Kick" work; Enum.valueOf throws
            // IllegalArgumentException for any other name, which is turned into a usage message
            // and a 0 result instead of an uncaught exception.
            action = BlacklistManager.Action.valueOf(actionRaw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            sender.sendMessage(err("Unknown action '" + actionRaw + "'. Use one of: "
                    + "KICK, KICK_BAN, ALERT_ONLY, LOG_ONLY."));
            return 0;
        }
        // A typed reason is used verbatim; without one the reason becomes "Banned client
        // modification: " followed by the mod id.
        String reason = reasonArg != null ? reasonArg : "Banned client modification: " + modId;
        plugin.blacklist().add(new BlacklistManager.Entry(modId, BlacklistManager.MatchType.PREFIX, action, reason));
        sender.sendMessage(info("Added '" + modId + "' to the blacklist (" + action + ")."));
        return Command.SINGLE_SUCCESS;
    }

    private int blacklistAddHash(CommandContext<CommandSourceStack> ctx)
            { return doBlacklistAddHash(ctx, StringArgumentType.getString(ctx, "reason")); }
    /**
     * Same split as for mod ids: null signals that the hash-specific default reason should be
     * built.
     */
    private int blacklistAddHashNoReason(CommandContext<CommandSourceStack> ctx)
            { return doBlacklistAddHash(ctx, null); }

    /**
     * Mirrors doBlacklistAdd but stores the value with MatchType.HASH, and the hash text is not
     * checked for length or format before it is added.
     */
    private int doBlacklistAddHash(CommandContext<CommandSourceStack> ctx, String reasonArg) {
        CommandSender sender = ctx.getSource().getSender();
        String sha256 = StringArgumentType.getString(ctx, "sha256");
        String actionRaw = StringArgumentType.getString(ctx, "action");
        BlacklistManager.Action action;
        try {
            action = BlacklistManager.Action.valueOf(actionRaw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            sender.sendMessage(err("Unknown action '" + actionRaw + "'. Use one of: "
                    + "KICK, KICK_BAN, ALERT_ONLY, LOG_ONLY."));
            return 0;
        }
        String reason = reasonArg != null ? reasonArg : "Banned client modification (hash match): " + sha256;
        plugin.blacklist().add(new BlacklistManager.Entry(sha256, BlacklistManager.MatchType.HASH, action, reason));
        sender.sendMessage(info("Added hash '" + sha256 + "' to the blacklist (" + action + ")."));
        return Command.SINGLE_SUCCESS;
    }

    // ---- download (mod file pull) --------------------------------------------------------
    private int download(CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();
        // The config switch is checked first, so while downloading is disabled no player lookup or
        // request happens at all.
        if (!plugin.config().modDownloadEnabled()) {
            sender.sendMessage(err("Mod downloading is disabled (mod-download.enabled: false in config.yml)."));
            return 0;
        }
        String name = StringArgumentType.getString(ctx, "player");
        String modId = StringArgumentType.getString(ctx, "modid");
        // The request goes to the live client, so unlike inspect this needs the player online.
        Player target = Bukkit.getPlayerExact(name);
        if (target == null) {
            sender.sendMessage(err("Player '" + name + "' is not online."));
            return 0;
        }
        // The sender's name is handed over as the requester; the transfer is only started here and
        // completes later, which is why the reply says the file will be saved once received.
        plugin.modFileTransferManager().startRequest(target, modId, sender.getName());
        sender.sendMessage(info("Requested '" + modId + "' from " + target.getName()
                + " - it'll be saved to plugins/QuataZo/downloads/ once received."));
        return Command.SINGLE_SUCCESS;
    }

    private int blacklistRemove(CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();
        String modId = StringArgumentType.getString(ctx, "modid");
        // The outcome comes from the blacklist's boolean, so an unknown id produces a red message
        // and a 0 result.
        boolean removed = plugin.blacklist().remove(modId);
        sender.sendMessage(removed ? info("Removed '" + modId + "' from the blacklist.")
                : err("No blacklist entry named '" + modId + "'."));
        return removed ? Command.SINGLE_SUCCESS : 0;
    }

    // ---- kick ----------------------------------------------------------------------------
    private int kick(CommandContext<CommandSourceStack> ctx)
            { return doKick(ctx, StringArgumentType.getString(ctx, "reason")); }
    /**
     * The no-reason variant supplies a fixed text directly, so doKick always receives a non-null
     * reason.
     */
    private int kickNoReason(CommandContext<CommandSourceStack> ctx)
            { return doKick(ctx, "Kicked by an administrator (QuataZo)."); }

    private int doKick(CommandContext<CommandSourceStack> ctx, String reason) {
        CommandSender sender = ctx.getSource().getSender();
        String name = StringArgumentType.getString(ctx, "player");
        Player target = Bukkit.getPlayerExact(name);
        if (target == null) {
            sender.sendMessage(err("Player '" + name + "' is not online."));
            return 0;
        }
        // The kick happens before the log line, and the log records both the acting sender and the
        // reason shown to the player.
        target.kickPlayer(reason);
        plugin.getLogger().info("[QuataZo] " + sender.getName() + " kicked " + target.getName() + ": " + reason);
        sender.sendMessage(info("Kicked " + target.getName() + "."));
        return Command.SINGLE_SUCCESS;
    }

    // ---- stats ---------------------------------------------------------------------------
    private int stats(CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();
        // All counts come from the same session collection, so the percentage is handshaked
        // sessions over all sessions held, not over a separate player count.
        var sessions = plugin.sessions().all().values();
        long total = sessions.size();
        long handshaked = sessions.stream().filter(PlayerSession::hasHandshaked).count();
        long verified = sessions.stream().filter(PlayerSession::isVerified).count();
        // Guards against 0/0, which in double arithmetic would give NaN; with 4 sessions of which
        // 3 handshaked the result is 75.0 and prints as "75.0%".
        double pct = total == 0 ? 0.0 : (100.0 * handshaked / total);
        sender.sendMessage(info(String.format(Locale.ROOT,
                "Online: %d | With QuataZo client: %d (%.1f%%) | Currently verified: %d",
                total, handshaked, pct, verified)));
        return Command.SINGLE_SUCCESS;
    }

    // ---- version -------------------------------------------------------------------------
    private int version(CommandContext<CommandSourceStack> ctx) {
        // Reports the plugin's declared version next to the server's own version string.
        ctx.getSource().getSender().sendMessage(info("QuataZo v" + plugin.getDescription().getVersion()
                + " running on " + Bukkit.getVersion()));
        return Command.SINGLE_SUCCESS;
    }

    // ---- reward --------------------------------------------------------------------------
    private int rewardStatusSelf(CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();
        // A player checks their own record without needing any permission; any other sender, such
        // as the console, has no record of its own and must use the form with a player argument.
        if (sender instanceof Player player) {
            return sendRewardStatus(sender, player.getUniqueId(), player.getName());
        }
        sender.sendMessage(err("Console must specify a player: /quatazo reward status <player>"));
        return 0;
    }

    private int rewardStatusOther(CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();
        String name = StringArgumentType.getString(ctx, "player");
        // Only online players can be looked up here, although the reward store itself is keyed by
        // UUID.
        Player target = Bukkit.getPlayerExact(name);
        if (target == null) {
            sender.sendMessage(err("Player '" + name + "' is not online."));
            return 0;
        }
        return sendRewardStatus(sender, target.getUniqueId(), target.getName());
    }

    private int sendRewardStatus(CommandSender sender, UUID playerId, String name) {
        // A null record and a record whose bonus flag is false are handled the same way, so
        // players never seen by the reward store get the "not received" message instead of an
        // error.
        RewardDataStore.RewardRecord record = plugin.rewardDataStore().get(playerId);
        if (record != null && record.firstBonusGranted) {
            String grantedAt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault())
                    .format(Instant.ofEpochMilli(record.grantedAtEpochMillis));
            // Amounts print with two decimals, so a total of 12.5 shows as "12.50" followed by the
            // configured currency name.
            sender.sendMessage(info(String.format(Locale.ROOT,
                    "%s - welcome bonus granted: %s | total granted (incl. manual): %.2f %s",
                    name, grantedAt, record.totalGranted, plugin.config().currencyName())));
        } else {
            sender.sendMessage(info(name + " has not received the one-time QuataZo welcome bonus yet."));
        }
        return Command.SINGLE_SUCCESS;
    }

    /**
     * The configured first-time bonus bypasses the 0.01 minimum that Brigadier enforces only on a
     * typed amount.
     */
    private int rewardGrantDefault(CommandContext<CommandSourceStack> ctx)
            { return doRewardGrant(ctx, plugin.config().firstTimeBonus()); }

    /**
     * The typed amount has already been checked by doubleArg(0.01), so values below 0.01 never
     * reach doRewardGrant.
     */
    private int rewardGrantAmount(CommandContext<CommandSourceStack> ctx)
            { return doRewardGrant(ctx, DoubleArgumentType.getDouble(ctx, "amount")); }

    private int doRewardGrant(CommandContext<CommandSourceStack> ctx, double amount) {
        CommandSender sender = ctx.getSource().getSender();
        String name = StringArgumentType.getString(ctx, "player");
        Player target = Bukkit.getPlayerExact(name);
        if (target == null) {
            sender.sendMessage(err("Player '" + name + "' is not online."));
            return 0;
        }
        // The sender's name is passed along as the grantor; a false result is assumed in the reply
        // to come from a missing economy, which is the only failure cause it suggests.
        boolean ok = plugin.rewardService().grantManual(target, amount, sender.getName());
        sender.sendMessage(ok
                ? info(String.format(Locale.ROOT, "Granted %.2f %s to %s.",
                amount, plugin.config().currencyName(), target.getName()))
                : err("Reward grant failed - is Vault/an economy plugin installed?"));
        return ok ? Command.SINGLE_SUCCESS : 0;
    }

    /**
     * Gold marks normal replies; every informational message in this class goes through here.
     */
    private Component info(String text) {
        return Component.text(text, NamedTextColor.GOLD);
    }

    /**
     * Red marks refusals and failures, and most handlers that use it return 0.
     */
    private Component err(String text) {
        return Component.text(text, NamedTextColor.RED);
    }
}
