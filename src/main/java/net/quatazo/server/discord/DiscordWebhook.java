/*
 * Builds alert text for a blacklist hit or a heuristic suspicion and sends it as a JSON message to
 * the configured webhook URL. Both public methods lead into post, which reads the URL from the
 * plugin config on every call, so a changed URL applies to the next alert. The body is built and
 * escaped on the calling thread, and only the HTTP exchange runs in an async scheduler task
 * through one shared HttpClient.
 */
package net.quatazo.server.discord;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

import net.quatazo.server.QuataZoPlugin;
import net.quatazo.server.config.BlacklistManager;

/**
 * Posts blacklist and suspicion alerts to the Discord webhook named in
 * discord.webhook-url, off the main thread. A failure is one warning; no retries.
 */
public final class DiscordWebhook {

    private final QuataZoPlugin plugin;
    /**
     * One client serves every alert; the connect timeout limits how long a worker thread waits to
     * open a connection, and the request timeout below limits the wait for an answer.
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public DiscordWebhook(QuataZoPlugin plugin) {
        this.plugin = plugin;
    }

    public void sendViolationAlert(String playerName, BlacklistManager.Entry entry) {
        post("[QuataZo] " + playerName + " triggered blacklist entry '" + entry.id() + "' ("
                + entry.action() + "): " + entry.reason());
    }

    /**
     * An empty list leaves out its section, so with both lists empty only the heuristic notice
     * follows the name.
     */
    public void sendSuspicionAlert(String playerName, List<String> mods, List<String> packs) {
        StringBuilder text = new StringBuilder("[QuataZo] ").append(playerName)
                .append(" has suspicious content (heuristic, not a confirmed match)");
        if (!mods.isEmpty()) {
            text.append(" - mods: ").append(String.join(", ", mods));
        }
        if (!packs.isEmpty()) {
            text.append(" - resource packs: ").append(String.join(", ", packs));
        }
        post(text.toString());
    }

    private void post(String content) {
        String url = plugin.config().discordWebhookUrl();
        if (url.isBlank()) {
            plugin.getLogger().warning("[QuataZo] Discord alert not sent: discord.webhook-url is blank.");
            return;
        }
        // The content sits inside a hand-built JSON string literal, so escapeJson must handle
        // every character that would end or break that literal.
        String body = "{\"content\": \"" + escapeJson(content) + "\"}";
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(10))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body))
                        .build();
                int status = client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
                // A non-2xx answer is logged with its code only; the response body is discarded,
                // so its reason is not shown.
                if (status < 200 || status > 299) {
                    plugin.getLogger().warning("[QuataZo] Discord webhook answered HTTP " + status + ".");
                }
            } catch (IOException | IllegalArgumentException e) {
                plugin.getLogger().warning("[QuataZo] Discord webhook failed: " + e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    private static String escapeJson(String text) {
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
