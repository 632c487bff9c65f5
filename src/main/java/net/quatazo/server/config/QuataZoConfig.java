/*
 * Wraps the plugin's Bukkit configuration in typed getters, each reading one key with a hard-coded
 * fallback when the key is missing. load() writes the bundled default config.yml if none exists
 * yet, rereads the file from disk and caches the resulting FileConfiguration. Every getter reads
 * that cached object on each call, so values reflect the most recent load() rather than later
 * edits to the file. load() must run before any getter, because the cached configuration starts
 * out null.
 */
package net.quatazo.server.config;

import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class QuataZoConfig {

    private final JavaPlugin plugin;
    /**
     * Null until the first load(), then replaced on each later load().
     */
    private FileConfiguration config;

    public QuataZoConfig(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // saveDefaultConfig only copies the bundled file when none exists, so reloadConfig is
        // still needed to pick up edits made on disk since startup.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        this.config = plugin.getConfig();
    }

    public boolean strictModeEnabled()      { return config.getBoolean("strict-mode.enabled", false); }
    public int gracePeriodSeconds()         { return config.getInt("strict-mode.grace-period-seconds", 30); }
    public int maxMissedChallenges()        { return config.getInt("strict-mode.max-missed-challenges", 2); }
    public String strictKickMessage()       { return config.getString("strict-mode.kick-message", "&cQuataZo: client verification required."); }

    public boolean minVersionEnabled()      { return config.getBoolean("minimum-version.enabled", true); }
    public String requiredClientVersion()   { return config.getString("minimum-version.required-client-version", "0.0.0"); }
    /**
     * Returned as raw text with no check against known action names.
     */
    public String minVersionAction()        { return config.getString("minimum-version.action-on-outdated", "ALERT_ONLY"); }

    public int challengeIntervalSeconds()   { return config.getInt("challenge.interval-seconds", 30); }
    public int challengeTimeoutSeconds()    { return config.getInt("challenge.timeout-seconds", 10); }

    public boolean rewardsEnabled()         { return config.getBoolean("rewards.enabled", true); }
    public String currencyName()            { return config.getString("rewards.economy-currency-name", "coins"); }
    public double firstTimeBonus()          { return config.getDouble("rewards.first-time-bonus", 200.0); }
    public boolean rewardRequiresPermission() { return config.getBoolean("rewards.require-permission", true); }
    public boolean notifyPlayerOnReward()   { return config.getBoolean("rewards.notify-player", true); }

    public boolean modDownloadEnabled()          { return config.getBoolean("mod-download.enabled", true); }
    /**
     * The file stores megabytes, and multiplying by 1024 twice gives bytes, so the default of 20
     * becomes 20971520.
     */
    public long modDownloadMaxFileSizeBytes()    { return config.getLong("mod-download.max-file-size-mb", 20L) * 1024L * 1024L; }
    public int modDownloadTimeoutSeconds()       { return config.getInt("mod-download.transfer-timeout-seconds", 30); }

    public boolean suspiciousDetectionEnabled()  { return config.getBoolean("suspicious-detection.enabled", true); }
    public String suspiciousAction()             { return config.getString("suspicious-detection.action", "ALERT_ONLY"); }
    /**
     * getStringList yields an empty list when the key is absent, and SuspicionDetector then flags
     * nothing for mods.
     */
    public List<String> suspiciousModKeywords()  { return config.getStringList("suspicious-detection.mod-keywords"); }
    public List<String> suspiciousResourcePackKeywords() { return config.getStringList("suspicious-detection.resourcepack-keywords"); }

    public boolean discordEnabled()              { return config.getBoolean("discord.enabled", false); }
    public String discordWebhookUrl()            { return config.getString("discord.webhook-url", ""); }
    public List<String> discordAlertOn()         { return config.getStringList("discord.alert-on"); }

}
