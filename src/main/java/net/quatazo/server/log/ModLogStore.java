/*
 * Saves what a client reports at handshake in two places under the plugin data folder: a
 * per-player YAML snapshot that each new report replaces, and a shared text log that gains one
 * line per report. recordAsync reads the player's id and name and the current time on the calling
 * thread, then hands the writing to a Bukkit async task. load reads a snapshot back into a
 * Snapshot record. Both paths use the same YAML keys and file name, so a change to one must be
 * mirrored in the other.
 */
package net.quatazo.server.log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.quatazo.server.network.ByteIO;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Persists each player's reported mod list to human-readable files.
 *
 * <ul>
 *   <li>{@code logs/players/<uuid>.yml} in the plugin data folder -> one
 *       snapshot file per player, overwritten on each handshake.</li>
 *   <li>{@code logs/mod-log.log} in the plugin data folder -> append-only audit
 *       log with a timestamped line per handshake listing the reported mods and
 *       resource packs.</li>
 * </ul>
 */
public final class ModLogStore {

    /**
     * Audit-log times are rendered to the second in the server's default time zone, so two
     * handshakes in the same second get the same stamp.
     */
    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    private final JavaPlugin plugin;
    private final Path snapshotDir;
    private final Path auditLogFile;

    public ModLogStore(JavaPlugin plugin) {
        this.plugin = plugin;
        // Paths are only computed here; no directory is created until a write, so constructing the
        // store does not touch the file system.
        Path logsDir = plugin.getDataFolder().toPath().resolve("logs");
        this.snapshotDir = logsDir.resolve("players");
        this.auditLogFile = logsDir.resolve("mod-log.log");
    }

    /**
     * Record a player's current mod list. Writes are performed off the main
     * server thread.
     */
    public void recordAsync(Player player, String clientModVersion, List<ByteIO.ModEntry> mods, List<String> resourcePacks) {
        // These values are read here on the calling thread, so the async task only works with
        // plain values and never touches the Player. The recorded time is when the handshake was
        // handled, not when the write ran.
        var uuid = player.getUniqueId();
        var name = player.getName();
        var now = System.currentTimeMillis();

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () ->
                writeSnapshotAndAppendLog(uuid, name, clientModVersion, mods, resourcePacks, now));
    }

    /**
     * Load the most recent snapshot for a player, if any has been recorded.
     */
    public Optional<Snapshot> load(UUID uuid) {
        // The file name is the UUID followed by .yml, the same name the writer saves to.
        Path file = snapshotDir.resolve(uuid + ".yml");
        if (!Files.exists(file)) {
            return Optional.empty();
        }
        // Missing keys fall back instead of failing: the name becomes the UUID text, the client
        // version becomes unknown and last-seen becomes 0.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file.toFile());
        String name = yaml.getString("player-name", uuid.toString());
        String clientVersion = yaml.getString("client-mod-version", "unknown");
        long lastSeen = yaml.getLong("last-seen", 0);

        List<String> resourcePacks = yaml.getStringList("resource-packs");

        List<ByteIO.ModEntry> mods = new ArrayList<>();
        // Each mod is read back from a map. Absent fields become empty strings and other values
        // are turned into text, so a hand-edited numeric version such as 2 loads as "2".
        for (Map<?, ?> raw : yaml.getMapList("mods")) {
            Object id = raw.get("id");
            Object modName = raw.get("name");
            Object version = raw.get("version");
            Object sha256 = raw.get("sha256");
            mods.add(new ByteIO.ModEntry(
                    id != null ? String.valueOf(id) : "",
                    modName != null ? String.valueOf(modName) : "",
                    version != null ? String.valueOf(version) : "",
                    sha256 != null ? String.valueOf(sha256) : ""));
        }
        return Optional.of(new Snapshot(name, uuid, clientVersion, mods, resourcePacks, lastSeen));
    }

    private void writeSnapshotAndAppendLog(UUID uuid, String name, String clientModVersion,
                                            List<ByteIO.ModEntry> mods, List<String> resourcePacks, long now) {
        try {
            // Creating the directory on every write does nothing when it already exists, and lets
            // the write succeed if the folder was removed while the server runs.
            Files.createDirectories(snapshotDir);
            // A fresh configuration is built and saved over the old file, so no field from an
            // earlier handshake survives into the new snapshot.
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.set("player-name", name);
            yaml.set("client-mod-version", clientModVersion);
            yaml.set("last-seen", now);
            yaml.set("resource-packs", resourcePacks);

            List<Map<String, Object>> modMaps = mods.stream().map(mod -> {
                // A LinkedHashMap keeps id, name, version and sha256 in this order in the YAML,
                // and load reads back these same four keys.
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("id", mod.id());
                map.put("name", mod.name());
                map.put("version", mod.version());
                map.put("sha256", mod.sha256());
                return map;
            }).collect(Collectors.toList());
            yaml.set("mods", modMaps);
            yaml.save(snapshotDir.resolve(uuid + ".yml").toFile());
        } catch (IOException e) {
            // A snapshot failure is only logged; the separate try block below still appends the
            // audit line.
            plugin.getLogger().warning("[QuataZo] Failed to write mod snapshot for " + name + ": " + e.getMessage());
        }

        try {
            Files.createDirectories(auditLogFile.getParent());
            // Each mod becomes "id (name) @version" and the mods are joined with commas. A full
            // line looks like "<time> | <name> (<uuid>) | client v1.0 | mods: a (A) @2, b (B) @3 |
            // resourcepacks: none", where an empty list prints none.
            String modSummary = mods.stream()
                    .map(mod -> mod.id() + " (" + mod.name() + ") @" + mod.version())
                    .collect(Collectors.joining(", "));
            // Client-supplied values must not break the one-line-per-handshake format
            String line = (TIMESTAMP.format(Instant.ofEpochMilli(now)) + " | "
                    + name + " (" + uuid + ")" + " | client v" + clientModVersion
                    + " | mods: " + (modSummary.isEmpty() ? "none" : modSummary)
                    + " | resourcepacks: " + (resourcePacks.isEmpty() ? "none" : String.join(", ", resourcePacks)))
                    .replaceAll("[\\r\\n]", " ")
                    + System.lineSeparator();
            // CREATE together with APPEND creates the log on first use and otherwise adds to its
            // end, so earlier lines are kept.
            Files.writeString(auditLogFile, line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            plugin.getLogger().warning("[QuataZo] Failed to append mod-log.log: " + e.getMessage());
        }
    }

    /**
     * Holds one stored snapshot as returned by load. lastSeenEpochMillis is 0 when the file has no
     * last-seen entry.
     */
    public record Snapshot(
            String playerName,
            UUID playerId,
            String clientModVersion,
            List<ByteIO.ModEntry> mods,
            List<String> resourcePacks,
            long lastSeenEpochMillis) {
    }
}
