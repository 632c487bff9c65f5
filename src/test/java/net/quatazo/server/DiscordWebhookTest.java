/*
 * Checks that blacklist and suspicious-content alerts are posted as JSON to a Discord webhook URL
 * from config.yml, and only while discord.enabled is true. The receiver is a JDK HttpServer on the
 * loopback address, which records each request body.
 */
package net.quatazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiscordWebhookTest {

    @Test
    void alertsArriveAsEscapedJsonOnlyWhenEnabled(@TempDir Path dir) throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<>();
        // Port 0 lets the OS choose a free port, which is read back when the webhook URL is built.
        HttpServer receiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        receiver.createContext("/hook", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A 204 with length -1 answers without a body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        receiver.start();
        try {
            StandIn s = new StandIn(dir, false);
            Files.writeString(dir.resolve("plugins/QuataZo/blacklist.yml"),
                    "entries: [{id: badmod, action: KICK, reason: No badmod}]");
            s.config("discord.enabled", true,
                    "discord.webhook-url", "http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook");

            // The mod name X"Ray\ must reach the JSON with its quote and backslash escaped. badmod
            // gives the blacklist alert and xray gives the suspicious alert, in that order.
            s.handshake("Alice", "1.0.0", List.of("badmod:Bad:1", "xray:X\"Ray\\:1"));
            assertEquals(List.of(
                    "{\"content\": \"[QuataZo] Alice triggered blacklist entry 'badmod' (KICK): No badmod\"}",
                    "{\"content\": \"[QuataZo] Alice has suspicious content (heuristic, not a confirmed match)"
                            + " - mods: xray (X\\\"Ray\\\\)\"}"), bodies);

            s.config("discord.enabled", false);
            s.handshake("Bob", "1.0.0", List.of("badmod:Bad:1"));
            // With webhooks disabled, Bob's blacklist match adds no third body.
            assertEquals(2, bodies.size());
        } finally {
            receiver.stop(0);
        }
    }
}
