/*
 * Keeps a list of blacklist entries read from blacklist.yml in the plugin data folder and tests
 * client mod entries against them by id or SHA-256 hash. load() must run before add() or remove(),
 * because save() writes through the YAML object that load() creates. Lookups walk the entries in
 * list order and return the first hit. add and remove rewrite the whole file right away.
 */
package net.quatazo.server.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.quatazo.server.network.ByteIO;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class BlacklistManager {

    private final JavaPlugin plugin;
    private final File file;
    private YamlConfiguration yaml;

    public enum MatchType { EXACT, PREFIX, REGEX, HASH }
    public enum Action    { KICK, KICK_BAN, ALERT_ONLY, LOG_ONLY }

    /**
     * The id holds whatever is compared: a literal mod id, an id prefix, a regex pattern or a
     * hash, depending on match.
     */
    public record Entry(String id, MatchType match, Action action, String reason) {
        boolean matches(ByteIO.ModEntry mod) {
            return switch (match) {
                case EXACT  -> mod.id().equalsIgnoreCase(id);
                case PREFIX -> mod.id().toLowerCase(Locale.ROOT).startsWith(id.toLowerCase(Locale.ROOT));
                // The pattern is compiled on each call and must match the whole mod id, ignoring
                // case; an invalid pattern counts as no match instead of throwing.
                case REGEX  -> {
                    try {
                        yield Pattern.compile(id, Pattern.CASE_INSENSITIVE).matcher(mod.id()).matches();
                    } catch (PatternSyntaxException ex) {
                        yield false;
                    }
                }
                // A mod sent with an empty hash never matches, so it can only hit id-based
                // entries.
                case HASH   -> !mod.sha256().isEmpty() && mod.sha256().equalsIgnoreCase(id);
            };
        }
    }

    private List<Entry> entries = new ArrayList<>();

    public BlacklistManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file   = new File(plugin.getDataFolder(), "blacklist.yml");
    }

    public void load() {
        // Copies the bundled default only on first run; an existing file is kept as is.
        if (!file.exists()) plugin.saveResource("blacklist.yml", false);
        this.yaml = YamlConfiguration.loadConfiguration(file);

        List<Entry> loaded = new ArrayList<>();
        // Each map becomes one Entry; maps without an id are skipped, a missing or unknown match
        // becomes EXACT, a missing or unknown action becomes ALERT_ONLY, and a missing reason is
        // built from the id.
        for (Map<?, ?> raw : yaml.getMapList("entries")) {
            Object idObj = raw.get("id");
            if (idObj == null) continue;
            String id = String.valueOf(idObj);
            Object matchObj  = raw.get("match");
            Object actionObj = raw.get("action");
            Object reasonObj = raw.get("reason");
            MatchType match  = parseEnum(MatchType.class, matchObj != null ? String.valueOf(matchObj) : "EXACT", MatchType.EXACT);
            Action    action = parseEnum(Action.class, actionObj != null ? String.valueOf(actionObj) : "ALERT_ONLY", Action.ALERT_ONLY);
            String reason    = reasonObj != null ? String.valueOf(reasonObj) : "Banned client modification: " + id;
            loaded.add(new Entry(id, match, action, reason));
        }
        // The new list replaces the old one in a single assignment, so a reload drops any entry
        // that is not in the file.
        this.entries = loaded;
    }

    private static <E extends Enum<E>> E parseEnum(Class<E> type, String value, E fallback) {
        try {
            // Uppercasing first lets the lowercase match names written by save, such as prefix,
            // read back as PREFIX.
            return Enum.valueOf(type, value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

    /**
     * Callers get a read-only copy; changes go through add and remove so they are saved.
     */
    public List<Entry> entries() { return List.copyOf(entries); }

    public Entry findMatch(ByteIO.ModEntry mod) {
        for (Entry entry : entries) {
            if (entry.matches(mod)) return entry;
        }
        return null;
    }

    /**
     * Mods are checked in the given order, each against every entry, so an earlier mod's hit wins
     * even if a later mod hits an entry higher in the list.
     */
    public Entry findFirstMatch(List<ByteIO.ModEntry> mods) {
        for (ByteIO.ModEntry mod : mods) {
            Entry match = findMatch(mod);
            if (match != null) return match;
        }
        return null;
    }

    public void add(Entry entry) {
        // An entry with the same id, ignoring case, is replaced and the new one goes to the end,
        // which lowers its priority in findMatch.
        entries.removeIf(e -> e.id().equalsIgnoreCase(entry.id()));
        entries.add(entry);
        save();
    }

    public boolean remove(String id) {
        boolean removed = entries.removeIf(e -> e.id().equalsIgnoreCase(id));
        // The file is written only when something was actually removed.
        if (removed) save();
        return removed;
    }

    private void save() {
        List<Map<String, Object>> serialized = new ArrayList<>();
        for (Entry entry : entries) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id",     entry.id());
            map.put("match",  entry.match().name().toLowerCase(Locale.ROOT));
            map.put("action", entry.action().name());
            map.put("reason", entry.reason());
            serialized.add(map);
        }
        yaml.set("entries", serialized);
        try {
            yaml.save(file);
        } catch (IOException e) {
            // A failed write is only logged; the in-memory list keeps the change, so file and
            // memory differ until a later save succeeds.
            plugin.getLogger().warning("[QuataZo] Failed to save blacklist.yml: " + e.getMessage());
        }
    }
}
