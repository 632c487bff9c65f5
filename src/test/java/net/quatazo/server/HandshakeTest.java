/*
 * Tests how the plugin handles what clients send on quatazo:handshake and
 * quatazo:challenge_response. The tests cover sessions and logs, blacklist matching, version
 * checks, suspicious-content alerts, periodic challenges, strict mode, the welcome bonus and
 * malformed packets. Players either handshake through StandIn, whose client answers challenges, or
 * get raw packets built with ByteIO.Writer, which nothing answers. Because pending challenges are
 * timed with System.currentTimeMillis, some tests sleep between ticks so that real time passes.
 */
package net.quatazo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;

import net.quatazo.server.network.ByteIO;
import net.quatazo.server.network.ChallengeCrypto;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HandshakeTest {

    /**
     * A 64-character hex value used as a hash blacklist entry. Lou reports it in upper case.
     */
    private static final String HASH = "ab12cd34ef56ab12cd34ef56ab12cd34ef56ab12cd34ef56ab12cd34ef56ab12";

    @Test
    void handshakeCreatesSessionAndWritesOneLogLine(@TempDir Path dir) throws Exception {
        StandIn s = new StandIn(dir, false);
        // The newline in the version appears as a space in the single log line, so one client
        // string cannot add a line to mod-log.log.
        Player alice = s.handshake("Alice", "1.2.0\nforged", List.of("sodium:Sodium:0.5"));

        assertEquals("sodium", s.session(alice).mods().get(0).id());
        Path logs = dir.resolve("plugins/QuataZo/logs");
        assertTrue(Files.exists(logs.resolve("players/" + alice.getUniqueId() + ".yml")));
        List<String> lines = Files.readAllLines(logs.resolve("mod-log.log"));
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).contains("Alice") && lines.get(0).contains("client v1.2.0 forged | mods: sodium (Sodium) @0.5"));
    }

    @Test
    void blacklistEntriesMatchAndTakeTheirAction(@TempDir Path dir) throws Exception {
        StandIn s = new StandIn(dir, false);
        Files.writeString(dir.resolve("plugins/QuataZo/blacklist.yml"), """
                entries:
                  - {id: "free[cam", match: regex, action: KICK}
                  - {id: badmod, match: exact, action: KICK, reason: No badmod}
                  - {id: wurst, match: prefix, action: KICK_BAN, reason: No wurst}
                  - {id: "x+ray.*", match: regex, action: ALERT_ONLY, reason: Xray}
                  - {id: %s, match: hash, action: LOG_ONLY}
                """.formatted(HASH));
        // The blacklist was rewritten after enable, so it must be reloaded to take effect.
        s.plugin.reloadQuataZo();
        s.server.join("Staff", List.of("quatazo.admin"));

        s.handshake("Kim", "1.0.0", List.of("badmod:Bad:1"));
        // The prefix "wurst" matches "Wurst-Client", so prefix matching ignores case.
        s.handshake("Ben", "1.0.0", List.of("Wurst-Client:Wurst:1"));
        s.handshake("Al", "1.0.0", List.of("xxray-lite:Lite:1"));
        Player lou = s.handshake("Lou", "1.0.0", List.of("renamed:Renamed:1:" + HASH.toUpperCase()));
        // quatazo.bypass keeps Byp online despite an exact badmod match.
        Player byp = s.handshake("Byp", "1.0.0", List.of("badmod:Bad:1"), "quatazo.bypass");
        // Exact matching does not accept "badmodx" for "badmod".
        s.handshake("Ned", "1.0.0", List.of("badmodx:Other:1"));

        assertTrue(s.printed("[Kim kicked] No badmod"));
        assertTrue(s.printed("[Ben banned] No wurst") && s.printed("[Ben kicked] No wurst"));
        // A null join shows that KICK_BAN also keeps Ben from rejoining.
        assertNull(s.server.join("Ben", List.of()));
        assertTrue(s.printed("[Staff] [QuataZo] Al is using a flagged mod: x+ray.* (Xray)"));
        assertTrue(s.printed("Lou triggered blacklist entry '" + HASH + "' (LOG_ONLY)"));
        assertTrue(lou.isOnline() && byp.isOnline() && s.server.getPlayerExact("Ned") != null);
        assertEquals(4, s.count("triggered blacklist entry"));
    }

    @Test
    void outdatedClientIsReportedOrKicked(@TempDir Path dir) throws Exception {
        StandIn s = new StandIn(dir, false);
        // 1.9.0 counts as older than 1.10.0, so versions are compared part by part as numbers. As
        // plain strings, "1.9.0" would sort after "1.10.0".
        s.config("minimum-version.required-client-version", "1.10.0");
        s.server.join("Staff", List.of("quatazo.admin"));
        s.handshake("New", "1.10.0", List.of());
        s.handshake("Old", "1.9.0", List.of());
        assertTrue(s.printed("[Staff] [QuataZo] Old is using an outdated QuataZo client mod (1.9.0 < 1.10.0)"));
        assertFalse(s.printed("New is using an outdated"));

        s.config("minimum-version.action-on-outdated", "KICK");
        // "1.2" has fewer parts and is still found to be below 1.10.0.
        s.handshake("Older", "1.2", List.of());
        assertTrue(s.printed("[Older kicked] Your QuataZo client mod is outdated. Please update to v1.10.0 or newer."));
    }

    @Test
    void suspiciousModsAndPacksAlertStaffUnlessDisabled(@TempDir Path dir) throws Exception {
        StandIn s = new StandIn(dir, false);
        s.server.join("Staff", List.of("quatazo.admin"));
        Player eve = s.server.join("Eve", List.of());
        // The Client is used directly because StandIn.handshake always sends an empty resource
        // pack list. Both the mod name and the pack name are flagged.
        new net.quatazo.standin.Client(s.server, eve).handshake("1.0.0", List.of("fly:KillAura Plus:1"), List.of("XRay Pack"));
        assertTrue(s.printed("[Staff] [QuataZo] Eve has suspicious content (heuristic, not a confirmed match)"
                + " - mods: fly (KillAura Plus) - resource packs: XRay Pack"));

        s.config("suspicious-detection.enabled", false);
        s.handshake("Mia", "1.0.0", List.of("xray:XRay:1"));
        assertFalse(s.printed("Mia has suspicious content"));
    }

    @Test
    void challengesVerifyGoodAnswersAndCountWrongOnes(@TempDir Path dir) throws Exception {
        StandIn s = new StandIn(dir, false);
        Player alice = s.handshake("Alice", "1.0.0", List.of());
        Player bob = s.server.join("Bob", List.of());
        // Bob's handshake is raw bytes, so no client answers his challenges.
        s.server.getMessenger().dispatch(bob, "quatazo:handshake", handshake());
        s.server.tick(20 * 30);

        assertTrue(s.session(alice).isVerified());
        // A second 30 seconds lets a challenge be sent to Bob. The wrong answer, 12345, then costs
        // one missed challenge instead of verifying him.
        s.server.tick(20 * 30);
        int challengeId = s.session(bob).pendingChallengeId();
        s.server.getMessenger().dispatch(bob, "quatazo:challenge_response",
                new ByteIO.Writer().writeVarInt(challengeId).writeVarInt(12345).toByteArray());
        assertFalse(s.session(bob).isVerified());
        assertEquals(1, s.session(bob).missedChallenges());
        assertTrue(s.printed("Invalid challenge response from Bob"));

        // A 1-second interval means 20 ticks are enough for Dan's first challenge. The 5-second
        // timeout outlasts the 40 further ticks, which run without real time passing.
        s.config("challenge.interval-seconds", 1, "challenge.timeout-seconds", 5);
        Player dan = s.server.join("Dan", List.of());
        s.server.getMessenger().dispatch(dan, "quatazo:handshake", handshake());
        s.server.tick(20);
        int first = s.session(dan).pendingChallengeId();
        int nonce = s.session(dan).pendingNonce();
        s.server.tick(40);
        s.server.getMessenger().dispatch(dan, "quatazo:challenge_response", new ByteIO.Writer()
                .writeVarInt(first).writeVarInt(ChallengeCrypto.computeResponse(first, nonce)).toByteArray());
        assertTrue(s.session(dan).isVerified());
    }

    @Test
    void strictModeKicksClientsThatStopAnswering(@TempDir Path dir) throws Exception {
        StandIn s = new StandIn(dir, false);
        // A 0-second timeout lets any pending challenge expire once a few milliseconds have
        // passed.
        s.config("strict-mode.enabled", true, "challenge.interval-seconds", 1, "challenge.timeout-seconds", 0);
        Player carl = s.server.join("Carl", List.of());
        s.server.getMessenger().dispatch(carl, "quatazo:handshake", handshake());
        // Each 1-second tick is followed by a short sleep so the wall-clock timeout can pass. Carl
        // gets two challenge requests, neither answered, and is kicked under strict mode.
        for (int i = 0; i < 3; i++) {
            s.server.tick(20);
            Thread.sleep(5);
        }
        assertEquals(2, s.count("[Carl <- quatazo:challenge_request]"));
        assertTrue(s.printed("[Carl kicked] QuataZo: client verification required."));
    }

    @Test
    void strictModeGraceKicksOnlyPlayersWithoutHandshake(@TempDir Path dir) throws Exception {
        StandIn s = new StandIn(dir, false);
        // After a 1-second grace period only Ann, who never handshaked, is kicked. Bo's handshake
        // keeps him online.
        s.config("strict-mode.enabled", true, "strict-mode.grace-period-seconds", 1);
        Player ann = s.server.join("Ann", List.of());
        Player bo = s.handshake("Bo", "1.0.0", List.of());
        s.server.tick(20);
        assertFalse(ann.isOnline());
        assertTrue(bo.isOnline());
    }

    @Test
    void welcomeBonusIsPaidOnceAndOnlyWithAnEconomy(@TempDir Path withEconomy, @TempDir Path without) throws Exception {
        StandIn s = new StandIn(withEconomy, true);
        s.handshake("Alice", "1.0.0", List.of(), "quatazo.reward");
        s.server.tick(20 * 60);
        // An hour of verifications still pays the 200.0 bonus once, with one notify packet, and
        // rewards.yml records it.
        assertEquals(List.of("[economy] Alice: 200.0"), s.out.stream().filter(l -> l.startsWith("[economy]")).toList());
        assertEquals(1, s.count("[Alice <- quatazo:reward_notify]"));
        assertTrue(Files.readString(withEconomy.resolve("plugins/QuataZo/data/rewards.yml")).contains("first-bonus-granted: true"));

        StandIn none = new StandIn(without, false);
        Player bob = none.handshake("Bob", "1.0.0", List.of(), "quatazo.reward");
        none.server.tick(20 * 30);
        // Without an economy Bob is still verified, but he gets no notify and no reward record.
        assertTrue(none.session(bob).isVerified());
        assertFalse(none.printed("reward_notify"));
        assertNull(none.plugin.rewardDataStore().get(bob.getUniqueId()));
    }

    @Test
    void malformedPacketsAreLoggedAndChangeNothing(@TempDir Path dir) throws Exception {
        StandIn s = new StandIn(dir, false);
        Player alice = s.server.join("Alice", List.of());
        HexFormat hex = HexFormat.of();
        // Three malformed handshake payloads. Each must be logged and rejected without marking
        // Alice as handshaked.
        for (String bad : List.of("0105312e30", "0105312e302e3001ffffffff0f", "01ffffffffff01")) {
            s.server.getMessenger().dispatch(alice, "quatazo:handshake", hex.parseHex(bad));
        }
        // A one-byte challenge response, also rejected as malformed.
        s.server.getMessenger().dispatch(alice, "quatazo:challenge_response", hex.parseHex("01"));
        assertEquals(3, s.count("Malformed handshake packet from Alice"));
        assertTrue(s.printed("Malformed challenge response from Alice"));
        assertFalse(s.session(alice).hasHandshaked());
    }

    /** A protocol-1 handshake of client 1.0.0 with no mods and no packs. */
    private static byte[] handshake() {
        return new ByteIO.Writer().writeVarInt(1).writeString("1.0.0").writeVarInt(0).writeVarInt(0).toByteArray();
    }
}
