/*
 * Tests downloads of a client's mod jar through /quatazo download. The plugin asks the client for
 * the file, and the client sends it back in chunks on quatazo:mod_file_chunk. The server saves the
 * result as downloads/<player>-<mod>.jar under plugins/QuataZo. The client sends files from the
 * test folder's client-mods directory. A request ends in a saved file, a timeout, or a failure for
 * size or chunk order, and the test checks each one.
 */
package net.quatazo.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import net.quatazo.server.network.ByteIO;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModFileTransferTest {

    @Test
    void multiChunkDownloadIsSavedByteForByte(@TempDir Path dir) throws Exception {
        // 40,000 bytes from a fixed seed, enough for several chunks and the same on every run.
        byte[] jar = new byte[40_000];
        new Random(7).nextBytes(jar);
        Files.createDirectories(dir.resolve("client-mods"));
        Files.write(dir.resolve("client-mods/sodium.jar"), jar);
        StandIn s = new StandIn(dir, false);
        s.handshake("Alice", "1.0.0", List.of("sodium:Sodium:0.5"));

        s.command("quatazo download Alice sodium");
        assertArrayEquals(jar, Files.readAllBytes(dir.resolve("plugins/QuataZo/downloads/Alice-sodium.jar")));
        assertTrue(s.printed("(40000 bytes)."));
        // Thirty seconds after a completed download no timeout is reported, so finishing the
        // transfer ends its timer.
        s.server.tick(20 * 30);
        assertFalse(s.printed("timed out"));
    }

    @Test
    void requestsAreDroppedOnTimeoutDisorderOrSize(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("client-mods"));
        Files.write(dir.resolve("client-mods/big.jar"), new byte[10]);
        StandIn s = new StandIn(dir, false);
        // A 0 MB limit makes even the 10-byte big.jar too large. The 1-second timeout lets 20
        // ticks expire a request.
        s.config("mod-download.transfer-timeout-seconds", 1, "mod-download.max-file-size-mb", 0);
        s.handshake("Alice", "1.0.0", List.of());
        Player bob = s.server.join("Bob", List.of());

        // The client has no missing.jar, so no chunk arrives and the request times out.
        s.command("quatazo download Alice missing");
        s.server.tick(20);
        assertTrue(s.printed("INFO [QuataZo] Download of 'missing' from Alice timed out."));

        s.command("quatazo download Alice big");
        assertTrue(s.printed("failed: the file is larger than mod-download.max-file-size-mb."));

        s.command("quatazo download Bob other");
        // Only Bob's chunk, index 1 of 2, counts for his request. Arriving before chunk 0, it
        // fails the transfer.
        for (Player sender : List.of(s.server.getPlayerExact("Alice"), bob)) { // Alice's chunk 0 is not Bob's
            s.server.getMessenger().dispatch(sender, "quatazo:mod_file_chunk", new ByteIO.Writer().writeVarInt(3)
                    .writeVarInt(sender == bob ? 1 : 0).writeVarInt(2).writeVarInt(0).toByteArray());
        }
        assertTrue(s.printed("failed: chunk 1 of 2 came out of order."));

        s.config("mod-download.enabled", false);
        s.command("quatazo download Alice big");
        assertTrue(s.printed("[CONSOLE] Mod downloading is disabled"));
        // No download ever completed, so the downloads folder was never created.
        assertFalse(Files.exists(dir.resolve("plugins/QuataZo/downloads")));
    }
}
