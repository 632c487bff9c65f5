// Stand-in for the QuataZo client mod of one player: sends the handshake, answers each challenge with the
// same HMAC as the real mod, and answers a mod file request with client-mods/<modId>.jar from the server
// folder in chunks of at most 16 KiB (nothing when it has no such file).
package net.quatazo.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public final class Client {

    private static final int CHUNK_SIZE = 16 * 1024;

    private final Server server;
    private final Player player;

    public Client(Server server, Player player) {
        this.server = server;
        this.player = player;
        player.connect(this::receive);
    }

    /** Sends the handshake; each mod is "id:name:version[:sha256]". */
    public void handshake(String version, List<String> mods, List<String> packs) {
        Packet packet = new Packet().varInt(1).string(version).varInt(mods.size());
        for (String mod : mods) {
            String[] fields = (mod + ":::").split(":", -1);
            packet.string(fields[0]).string(fields[1]).string(fields[2]).string(fields[3]);
        }
        packet.varInt(packs.size());
        packs.forEach(packet::string);
        send("quatazo:handshake", packet);
    }

    private void receive(String channel, byte[] message) {
        ByteBuffer in = ByteBuffer.wrap(message);
        if (channel.equals("quatazo:challenge_request")) {
            int challengeId = readVarInt(in);
            int nonce = readVarInt(in);
            send("quatazo:challenge_response", new Packet().varInt(challengeId).varInt(response(challengeId, nonce)));
        } else if (channel.equals("quatazo:mod_file_request")) {
            int requestId = readVarInt(in);
            byte[] name = new byte[readVarInt(in)];
            in.get(name);
            Path file = server.getFolder().toPath().resolve("client-mods")
                    .resolve(new String(name, StandardCharsets.UTF_8) + ".jar");
            if (Files.isRegularFile(file)) {
                sendFile(requestId, file);
            }
        }
    }

    private void sendFile(int requestId, Path file) {
        try {
            byte[] bytes = Files.readAllBytes(file);
            int count = Math.max(1, (bytes.length + CHUNK_SIZE - 1) / CHUNK_SIZE);
            for (int i = 0; i < count; i++) {
                byte[] chunk = Arrays.copyOfRange(bytes, i * CHUNK_SIZE, Math.min(bytes.length, (i + 1) * CHUNK_SIZE));
                send("quatazo:mod_file_chunk", new Packet().varInt(requestId).varInt(i).varInt(count)
                        .varInt(chunk.length).raw(chunk));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static int response(int challengeId, int nonce) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec("quatazo-v11-challenge-deterrent".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return ByteBuffer.wrap(mac.doFinal((challengeId + ":" + nonce).getBytes(StandardCharsets.UTF_8))).getInt();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void send(String channel, Packet packet) {
        server.getMessenger().dispatch(player, channel, packet.toByteArray());
    }

    private static int readVarInt(ByteBuffer in) {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = in.get();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalArgumentException("VarInt too long");
    }

    /** The QuataZo wire format: VarInts and length-prefixed UTF-8 strings. */
    private static final class Packet extends ByteArrayOutputStream {

        Packet varInt(int value) {
            while ((value & ~0x7F) != 0) {
                write((value & 0x7F) | 0x80);
                value >>>= 7;
            }
            write(value);
            return this;
        }

        Packet string(String text) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            return varInt(bytes.length).raw(bytes);
        }

        Packet raw(byte[] bytes) {
            write(bytes, 0, bytes.length);
            return this;
        }
    }
}
