/*
 * Processes the message in which a client reports its mod version, mods and resource packs. The
 * payload is read in a fixed order: protocol VarInt, version string, mod list, string list. The
 * result is stored on the player's session and queued for logging by ModLogStore. Then the
 * blacklist, minimum-version and suspicion checks run, each of which may kick, ban or alert staff
 * and Discord, and finally the challenge scheduler starts for the player. If decoding fails, only
 * a warning is logged and none of these steps run.
 */
package net.quatazo.server.network;

import java.util.List;
import java.util.logging.Level;

import net.quatazo.server.QuataZoPlugin;
import net.quatazo.server.config.BlacklistManager;
import net.quatazo.server.player.PlayerSession;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Handles the handshake packet in which the client reports its mod list.
 */
public final class HandshakeListener implements PluginMessageListener {

    private final QuataZoPlugin plugin;

    public HandshakeListener(QuataZoPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        try {
            ByteIO.Reader reader = new ByteIO.Reader(message);
            // The fields must be read in exactly this order. The protocol version is only logged,
            // never checked.
            int protocolVersion = reader.readVarInt();
            String clientModVersion = reader.readString();
            List<ByteIO.ModEntry> mods = reader.readModEntryList();
            List<String> resourcePacks = reader.readStringList();

            // getOrCreate provides a session even on the first handshake; a later handshake is
            // applied onto the same session.
            PlayerSession session = plugin.sessions().getOrCreate(player.getUniqueId());
            session.applyHandshake(clientModVersion, mods, resourcePacks);

            plugin.getLogger().fine("[QuataZo] Handshake from " + player.getName()
                    + " (protocol " + protocolVersion
                    + ", mod v" + clientModVersion
                    + ", " + mods.size() + " mods)");

            // Logging is queued before any check, so the report is recorded even when the player
            // is kicked or banned below.
            plugin.modLogStore().recordAsync(player, clientModVersion, mods, resourcePacks);

            handleBlacklist(player, mods);
            handleMinimumVersion(player, clientModVersion);
            handleSuspicion(player, mods, resourcePacks);
            plugin.challengeScheduler().startFor(player);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING,
                    "[QuataZo] Malformed handshake packet from " + player.getName(), e);
        }
    }

    /**
     * Players with the bypass permission skip the check entirely.
     */
    private void handleBlacklist(Player player, List<ByteIO.ModEntry> mods) {
        if (player.hasPermission("quatazo.bypass")) {
            return;
        }
        // Only the first matching blacklist entry is acted on, and with no match nothing further
        // happens.
        BlacklistManager.Entry violation = plugin.blacklist().findFirstMatch(mods);
        if (violation == null) {
            return;
        }

        String reason = violation.reason();
        plugin.getLogger().warning("[QuataZo] " + player.getName()
                + " triggered blacklist entry '" + violation.id() + "' ("
                + violation.action() + "): " + reason);

        // KICK_BAN bans before it kicks, and ALERT_ONLY only notifies staff. Any other action
        // takes no step here.
        switch (violation.action()) {
            case KICK -> player.kickPlayer(ChatColor.translateAlternateColorCodes('&',
                    "&c" + reason));
            case KICK_BAN -> {
                player.banPlayer(reason);
                player.kickPlayer(ChatColor.translateAlternateColorCodes('&',
                        "&c" + reason));
            }
            case ALERT_ONLY -> plugin.alertStaff("&e[QuataZo] &f" + player.getName()
                    + " is using a flagged mod: &c" + violation.id() + " &f(" + reason + ")");
            default -> {
            }
        }

        // Discord is notified for any action, kicks included, whose name appears in the configured
        // alert list.
        if (plugin.config().discordEnabled()
                && plugin.config().discordAlertOn().contains(violation.action().name())) {
            plugin.discordWebhook().sendViolationAlert(player.getName(), violation);
        }
    }

    /**
     * Heuristic check for suspicious mods and resource packs that aren't
     * confirmed blacklist matches. Alerts staff when the configured action is
     * ALERT_ONLY and optionally reports to Discord.
     */
    private void handleSuspicion(Player player, List<ByteIO.ModEntry> mods, List<String> resourcePacks) {
        if (player.hasPermission("quatazo.bypass")) {
            return;
        }
        // Bypass and the feature toggle are checked first, so the detector is not called when
        // either applies.
        if (!plugin.config().suspiciousDetectionEnabled()) {
            return;
        }

        List<String> suspiciousMods = plugin.suspicionDetector().flagSuspiciousMods(mods);
        List<String> suspiciousPacks = plugin.suspicionDetector().flagSuspiciousResourcePacks(resourcePacks);

        if (suspiciousMods.isEmpty() && suspiciousPacks.isEmpty()) {
            return;
        }

        plugin.getLogger().warning("[QuataZo] " + player.getName()
                + " flagged as suspicious (heuristic) - mods: " + suspiciousMods
                + ", resourcepacks: " + suspiciousPacks);

        // Only ALERT_ONLY, in any letter case, produces a staff message; other values still log
        // the warning above and may still reach Discord. Each list is appended only when
        // non-empty, so when only packs are flagged the message has no mods part.
        String action = plugin.config().suspiciousAction();
        if ("ALERT_ONLY".equalsIgnoreCase(action)) {
            StringBuilder alert = new StringBuilder("&e[QuataZo] &f")
                    .append(player.getName())
                    .append(" has suspicious content (heuristic, not a confirmed match)");
            if (!suspiciousMods.isEmpty()) {
                alert.append(" - mods: &c").append(String.join(", ", suspiciousMods)).append("&f");
            }
            if (!suspiciousPacks.isEmpty()) {
                alert.append(" - resource packs: &c").append(String.join(", ", suspiciousPacks)).append("&f");
            }
            plugin.alertStaff(alert.toString());
        }

        // The Discord report depends on its own setting and on SUSPICIOUS being in the alert list,
        // not on the staff action.
        if (plugin.config().discordEnabled()
                && plugin.config().discordAlertOn().contains("SUSPICIOUS")) {
            plugin.discordWebhook().sendSuspicionAlert(player.getName(), suspiciousMods, suspiciousPacks);
        }
    }

    private void handleMinimumVersion(Player player, String clientModVersion) {
        if (!plugin.config().minVersionEnabled()) {
            return;
        }
        String required = plugin.config().requiredClientVersion();
        if (!isOutdated(clientModVersion, required)) {
            return;
        }

        String action = plugin.config().minVersionAction();
        // Only KICK, in any letter case, kicks; every other value, including an unknown one,
        // alerts staff instead.
        if ("KICK".equalsIgnoreCase(action)) {
            player.kickPlayer(ChatColor.translateAlternateColorCodes('&',
                    "&cYour QuataZo client mod is outdated. Please update to v" + required + " or newer."));
        } else {
            plugin.alertStaff("&e[QuataZo] &f" + player.getName()
                    + " is using an outdated QuataZo client mod (" + clientModVersion + " < " + required + ")");
        }
    }

    /** Simple dotted-version comparison (1.0.0 vs 1.1.0). */
    private boolean isOutdated(String actual, String required) {
        // Parts are compared numerically from the left, and missing trailing parts count as 0.
        // Actual 1.2 against required 1.10.0 compares 1 with 1, then 2 with 10, and returns true.
        // Actual 1.0 against 1.0.0 is equal and returns false, as does any newer version.
        String[] a = actual.split("\\.");
        String[] r = required.split("\\.");
        for (int i = 0; i < Math.max(a.length, r.length); i++) {
            int av = i < a.length ? parsePart(a[i]) : 0;
            int rv = i < r.length ? parsePart(r[i]) : 0;
            if (av != rv) {
                return av < rv;
            }
        }
        return false;
    }

    private int parsePart(String part) {
        try {
            // Non-digits are stripped before parsing, so 0-beta reads as 0, rc2 as 2 and 1a2 as
            // 12. An empty result or a number too large for int throws, and the part then counts
            // as 0.
            return Integer.parseInt(part.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
