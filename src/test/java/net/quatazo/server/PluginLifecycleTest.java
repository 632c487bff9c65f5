/*
 * Loads the plugin on a StandIn and checks what enable does: the created files, the registered
 * plugin channels, command answers, argument checks and tab completion. It then stops the server
 * and checks that reward data is saved and every channel is unregistered.
 */
package net.quatazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginLifecycleTest {

    @Test
    void enablesAnswersCommandsAndDisables(@TempDir Path dir) throws Exception {
        StandIn s = new StandIn(dir, false);
        Path data = dir.resolve("plugins/QuataZo");
        assertTrue(Files.exists(data.resolve("config.yml")) && Files.exists(data.resolve("blacklist.yml")));
        assertEquals(Set.of("quatazo:handshake", "quatazo:challenge_response", "quatazo:mod_file_chunk"),
                s.server.getMessenger().getIncomingChannels());
        assertEquals(3, s.server.getMessenger().getOutgoingChannels().size());

        s.command("quatazo version");
        // "mw" gives the same version answer as "quatazo".
        s.command("mw version");
        assertEquals(2, s.count("[CONSOLE] QuataZo v1.0.0 running on"));

        Player alice = s.server.join("Alice", List.of());
        s.server.join("Bob", List.of());
        // Alice lacks the permission for stats, and this is reported as an incorrect argument.
        s.server.dispatch(alice, "quatazo stats");
        // Amounts below 0.01 are refused by the argument's own bounds before the command runs.
        s.command("quatazo reward grant Alice -1");
        assertTrue(s.printed("[Alice] Incorrect argument for command: /quatazo stats"));
        assertTrue(s.printed("[CONSOLE] Double must not be less than 0.01"));
        // Only online names starting with "A" are offered, so Bob is left out.
        assertEquals(List.of("Alice"), s.server.tabComplete(s.server.getConsoleSender(), "quatazo inspect A"));

        s.server.stop();
        assertTrue(Files.exists(data.resolve("data/rewards.yml")));
        assertTrue(s.server.getMessenger().getIncomingChannels().isEmpty());
        assertTrue(s.server.getMessenger().getOutgoingChannels().isEmpty());
    }
}
