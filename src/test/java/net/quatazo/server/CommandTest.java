/*
 * Drives each command from the console or from players and checks its output. Each test builds a
 * StandIn in a temporary folder, which loads the plugin and records every line the server prints.
 * It then joins players, sends client handshakes, advances server ticks and dispatches command
 * lines. Assertions match substrings of those lines, where a prefix such as "[CONSOLE]", "[Alice]"
 * or "[Kim kicked]" shows who received the line. Assertions also read files the plugin wrote under
 * plugins/QuataZo. Some tests stop the server and load a new StandIn on the same folder, which
 * checks what survives on disk.
 */
package net.quatazo.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandTest {

    @Test
    void inspectShowsLiveDataThenTheLastSnapshot(@TempDir Path dir) throws Exception {
        StandIn s = new StandIn(dir, false);
        // The mod string shows as "sodium (Sodium) @0.5 [0123456789ab...]": the 16-character hash
        // is cut to its first 12 characters plus "...".
        Player alice = s.handshake("Alice", "1.3.0", List.of("sodium:Sodium:0.5:0123456789abcdef"));
        s.command("quatazo inspect Alice");
        assertTrue(s.printed("[CONSOLE] --- QuataZo: Alice (online) ---"));
        assertTrue(s.printed("[CONSOLE]   sodium (Sodium) @0.5 [0123456789ab...]"));

        // Once Alice quits, inspect no longer sees her live session and falls back to the last
        // recorded snapshot, marked offline.
        s.server.quit(alice);
        s.command("quatazo inspect Alice");
        assertTrue(s.printed("[CONSOLE] --- QuataZo: Alice (offline, last recorded"));

        s.server.stop();
        // A fresh StandIn on the same folder has no sessions in memory, so Alice's client version
        // must come from the saved snapshot. Nobody never handshaked, so nothing was ever recorded
        // for that name.
        StandIn restarted = new StandIn(dir, false);
        restarted.command("quatazo inspect Alice");
        restarted.command("quatazo inspect Nobody");
        assertTrue(restarted.printed("(offline, last recorded"));
        assertTrue(restarted.printed("[CONSOLE] Client mod version: 1.3.0"));
        assertTrue(restarted.printed("[CONSOLE] Nobody has no recorded QuataZo data (never handshaked)."));
    }

    @Test
    void searchMatchesModIdOrNameOfOnlinePlayers(@TempDir Path dir) throws Exception {
        StandIn s = new StandIn(dir, false);
        s.handshake("Alice", "1.0.0", List.of("sodium:Sodium:0.5"));
        s.handshake("Bob", "1.0.0", List.of("iris:Iris Shaders:1.7"));
        // The query is echoed in lower case ("SOD" becomes 'sod'), so matching ignores case.
        // "shaders" finds Bob only through the mod name "Iris Shaders", since his mod id is
        // "iris".
        s.command("quatazo search SOD");
        s.command("quatazo search shaders");
        s.command("quatazo search optifine");
        assertTrue(s.printed("[CONSOLE] Players with mod matching 'sod': Alice"));
        assertTrue(s.printed("[CONSOLE] Players with mod matching 'shaders': Bob"));
        assertTrue(s.printed("[CONSOLE] No online players report a mod matching 'optifine'."));
    }

    @Test
    void reloadAppliesConfigAndBlacklistEdits(@TempDir Path dir) throws Exception {
        StandIn s = new StandIn(dir, false);
        Path data = dir.resolve("plugins/QuataZo");
        Files.writeString(data.resolve("blacklist.yml"), "entries: [{id: badmod, action: KICK, reason: Gone}]");
        // Edits the generated config.yml by plain text replacement. This relies on the default
        // file containing these exact lines, and if it doesn't, the replace changes nothing and
        // the kick assertions fail.
        Files.writeString(data.resolve("config.yml"), Files.readString(data.resolve("config.yml"))
                .replace("required-client-version: \"0.0.0\"", "required-client-version: \"2.0\"")
                .replace("action-on-outdated: ALERT_ONLY", "action-on-outdated: KICK"));
        // Both files change on disk after enable, so only the reload command can make the next
        // handshakes see them.
        s.command("quatazo reload");
        // Kim's 3.0 client meets the required 2.0, so only the blacklist entry kicks her. Old's
        // 1.0 is below 2.0 and is kicked by the new KICK action.
        s.handshake("Kim", "3.0", List.of("badmod:Bad:1"));
        s.handshake("Old", "1.0", List.of());
        assertTrue(s.printed("[Kim kicked] Gone"));
        assertTrue(s.printed("[Old kicked] Your QuataZo client mod is outdated."));
    }

    @Test
    void blacklistCommandsPersistAndMatchAtTheNextHandshake(@TempDir Path dir) throws Exception {
        StandIn s = new StandIn(dir, false);
        // The lower-case "kick" is accepted and listed as KICK, and the new entry gets PREFIX
        // matching. The words after the action become its reason.
        s.command("quatazo blacklist add wurst kick No Wurst here");
        // An addhash entry gets HASH matching and, with no reason given, the default "Banned
        // client modification (hash match): 00ff".
        s.command("quatazo blacklist addhash 00ff KICK_BAN");
        s.command("quatazo blacklist add meteor FLY");
        s.command("quatazo blacklist remove nothing");
        s.command("quatazo blacklist list");
        assertTrue(s.printed("[CONSOLE] wurst [PREFIX/KICK]: No Wurst here"));
        assertTrue(s.printed("[CONSOLE] 00ff [HASH/KICK_BAN]: Banned client modification (hash match): 00ff"));
        assertTrue(s.printed("[CONSOLE] Unknown action 'FLY'. Use one of: KICK, KICK_BAN, ALERT_ONLY, LOG_ONLY."));
        assertTrue(s.printed("[CONSOLE] No blacklist entry named 'nothing'."));
        // The add is written to blacklist.yml at once, without a reload.
        assertTrue(Files.readString(dir.resolve("plugins/QuataZo/blacklist.yml")).contains("id: wurst"));

        s.handshake("Kim", "1.0.0", List.of("wurst-plus:Wurst+:1"));
        // The client reports 00FF and the entry is 00ff, so hash matching ignores case. KICK_BAN
        // shows as "banned".
        s.handshake("Ben", "1.0.0", List.of("other:Other:1:00FF"));
        assertTrue(s.printed("[Kim kicked] No Wurst here"));
        assertTrue(s.printed("[Ben banned] Banned client modification (hash match): 00ff"));

        s.command("quatazo blacklist remove wurst");
        // After the remove, the same prefix match no longer acts.
        s.handshake("Zed", "1.0.0", List.of("wurst-plus:Wurst+:1"));
        assertFalse(s.printed("[Zed kicked]"));
    }

    @Test
    void kickUsesTheReasonOrTheDefaultAndNeedsAnOnlinePlayer(@TempDir Path dir) throws Exception {
        StandIn s = new StandIn(dir, false);
        s.server.join("Alice", List.of());
        s.server.join("Bob", List.of());
        // Everything after the name becomes the kick reason.
        s.command("quatazo kick Alice Go to bed");
        s.command("quatazo kick Bob");
        // Alice was kicked on the first line, so a second kick finds her offline.
        s.command("quatazo kick Alice");
        assertTrue(s.printed("[Alice kicked] Go to bed"));
        assertTrue(s.printed("[Bob kicked] Kicked by an administrator (QuataZo)."));
        assertTrue(s.printed("[CONSOLE] Player 'Alice' is not online."));
    }

    @Test
    void statsCountClientsAndVerifiedPlayers(@TempDir Path dir) throws Exception {
        StandIn s = new StandIn(dir, false);
        s.handshake("Alice", "1.0.0", List.of());
        s.server.join("Bob", List.of());
        // 600 ticks are 30 seconds at 20 ticks per second, long enough for Alice's client to
        // answer a challenge. Cid handshakes after that tick, so he is counted as a client but not
        // yet as verified. Bob sends no handshake. That gives 2 of 3 online players, 66.7%, and 1
        // verified.
        s.server.tick(20 * 30);
        s.handshake("Cid", "1.0.0", List.of());
        s.command("quatazo stats");
        assertTrue(s.printed("[CONSOLE] Online: 3 | With QuataZo client: 2 (66.7%) | Currently verified: 1"));
    }

    @Test
    void rewardStatusShowsOwnRecordAndOthersOnlyToAdmins(@TempDir Path dir) throws Exception {
        StandIn s = new StandIn(dir, true);
        // The StandIn registers an economy. After the tick Alice is verified and, holding
        // quatazo.reward, receives the welcome bonus of 200.00 coins.
        Player alice = s.handshake("Alice", "1.0.0", List.of(), "quatazo.reward");
        Player bob = s.server.join("Bob", List.of());
        s.server.tick(20 * 30);
        s.server.dispatch(alice, "quatazo reward status");
        // Bob lacks quatazo.admin.reward, so naming another player fails as a bad argument rather
        // than as a permission message.
        s.server.dispatch(bob, "quatazo reward status Alice");
        s.server.dispatch(s.server.join("Mod", List.of("quatazo.admin.reward")), "quatazo reward status Bob");
        // The console has no record of its own, so it must name a player.
        s.command("quatazo reward status");
        assertTrue(s.printed("[Alice] Alice - welcome bonus granted:"));
        assertTrue(s.printed("| total granted (incl. manual): 200.00 coins"));
        assertTrue(s.printed("[Bob] Incorrect argument for command"));
        assertTrue(s.printed("[Mod] Bob has not received the one-time QuataZo welcome bonus yet."));
        assertTrue(s.printed("[CONSOLE] Console must specify a player"));
    }

    @Test
    void rewardGrantPaysOnceAnEconomyArrives(@TempDir Path dir) throws Exception {
        StandIn s = new StandIn(dir, false);
        s.server.join("Alice", List.of());
        s.command("quatazo reward grant Alice 25");
        // With no economy registered the grant fails, and the failure is reported rather than
        // recorded.
        assertTrue(s.printed("[CONSOLE] Reward grant failed - is Vault/an economy plugin installed?"));

        s.server.registerEconomy();
        s.command("quatazo reward grant Alice 25");
        // The printed values are balances: 25.0, then 225.0. rewards.yml's total-granted of 225.0
        // confirms that the grant without an amount paid 200.
        s.command("quatazo reward grant Alice");
        assertTrue(s.printed("Economy provider became available: StandInEconomy"));
        assertTrue(s.printed("[economy] Alice: 25.0") && s.printed("[economy] Alice: 225.0"));
        // Alice's client is told of the payment on quatazo:reward_notify. The payload is compared
        // as exact hex bytes.
        assertTrue(s.printed("[Alice <- quatazo:reward_notify] 064d414e55414c"));
        assertTrue(Files.readString(dir.resolve("plugins/QuataZo/data/rewards.yml")).contains("total-granted: 225.0"));
    }
}
