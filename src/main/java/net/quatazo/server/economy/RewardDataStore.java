/*
 * Keeps per-player reward records in memory and persists them to data/rewards.yml under the plugin
 * data folder, with one YAML section per player UUID. load() fills the map from disk,
 * getOrCreate() hands out mutable records that callers update in place, and saveAsync() or
 * saveNow() writes every record back out. Because records are shared objects, whatever callers
 * have changed is what the next save writes.
 */
package net.quatazo.server.economy;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class RewardDataStore {

    private final JavaPlugin plugin;
    private final File file;

    public static final class RewardRecord {
        /**
         * Callers write these fields directly, and volatile makes each write visible to the thread
         * that runs the async save.
         */
        public volatile boolean firstBonusGranted = false;
        public volatile long grantedAtEpochMillis = 0L;
        public volatile double totalGranted = 0.0;
        public volatile String lastGrantedBy = "";
    }

    private final Map<UUID, RewardRecord> records = new ConcurrentHashMap<>();

    public RewardDataStore(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file   = new File(plugin.getDataFolder(), "data" + File.separator + "rewards.yml");
    }

    public void load() {
        // A missing file leaves the map as it is; otherwise entries are added or replaced per key,
        // and nothing already in the map is removed.
        if (!file.exists()) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (String key : yaml.getKeys(false)) {
            try {
                // A key that is not a valid UUID makes fromString throw, and that section is
                // skipped silently.
                UUID id = UUID.fromString(key);
                RewardRecord record = new RewardRecord();
                record.firstBonusGranted = yaml.getBoolean(key + ".first-bonus-granted", false);
                record.grantedAtEpochMillis = yaml.getLong(key + ".granted-at", 0L);
                record.totalGranted = yaml.getDouble(key + ".total-granted", 0.0);
                record.lastGrantedBy = yaml.getString(key + ".last-granted-by", "");
                records.put(id, record);
            } catch (IllegalArgumentException ignored) {}
        }
    }

    public RewardRecord getOrCreate(UUID playerId) {
        // computeIfAbsent on the concurrent map means concurrent callers for the same player
        // receive the same record instance.
        return records.computeIfAbsent(playerId, id -> new RewardRecord());
    }

    /**
     * Unlike getOrCreate, this returns null for a player with no record.
     */
    public RewardRecord get(UUID playerId) { return records.get(playerId); }

    public void saveAsync() {
        // Runs saveNow on a Bukkit async thread so that the file write stays off the main server
        // thread.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, this::saveNow);
    }

    /**
     * synchronized so overlapping saves write one at a time, and the YAML is rebuilt from the
     * whole map, so each save writes every record.
     */
    public synchronized void saveNow() {
        YamlConfiguration yaml = new YamlConfiguration();
        for (Map.Entry<UUID, RewardRecord> entry : records.entrySet()) {
            String key = entry.getKey().toString();
            RewardRecord record = entry.getValue();
            yaml.set(key + ".first-bonus-granted", record.firstBonusGranted);
            yaml.set(key + ".granted-at", record.grantedAtEpochMillis);
            yaml.set(key + ".total-granted", record.totalGranted);
            yaml.set(key + ".last-granted-by", record.lastGrantedBy);
        }
        try {
            File parent = file.getParentFile();
            // Ensures the data subfolder exists before the first write.
            if (parent != null && !parent.exists()) parent.mkdirs();
            yaml.save(file);
        } catch (IOException e) {
            // A failed write is only logged; the records stay in memory and the next save writes
            // the full set again.
            plugin.getLogger().warning("[QuataZo] Failed to save rewards.yml: " + e.getMessage());
        }
    }
}
