// Stand-in for a Paper server's console: starts the plugin jar in the stand-in Server (in this folder),
// ticks it 20 times a second and reads one line a command from standard input. With --discord PORT it is
// also the stand-in for Discord's webhook server: it prints each POST body on 127.0.0.1:PORT, answering 204.
package net.quatazo.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public final class Console {

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: java -jar paper-stand-in.jar <plugin jar> [--economy] [--discord PORT]");
            System.exit(2);
        }
        List<String> options = Arrays.asList(args);
        if (options.contains("--discord")) {
            startDiscord(Integer.parseInt(args[options.indexOf("--discord") + 1]));
        }
        Server server = new Server(new File("."), System.out::println);
        if (options.contains("--economy")) {
            server.registerEconomy();
        }
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Console.class.getClassLoader()));

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.out.println("error: " + e);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();

        long start = System.nanoTime();
        long ticks = 0;
        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            long due = (System.nanoTime() - start) / 50_000_000L;
            server.tick(due - ticks);
            ticks = due;
            if (line == null || line.isBlank()) {
                continue;
            }
            if (line.strip().equals("stop")) {
                break;
            }
            try {
                run(server, line.stripLeading());
            } catch (RuntimeException e) {
                System.out.println("error: " + e.getMessage());
            }
        }
        server.stop();
        System.exit(0);
    }

    private static void run(Server server, String line) {
        String[] words = line.strip().split("\\s+");
        switch (words[0]) {
            case "as" -> server.dispatch(online(server, words[1]), line.substring(line.indexOf('/') + 1));
            case "tab" -> System.out.println("[tab] " + String.join(", ",
                    server.tabComplete(server.getConsoleSender(), line.substring(line.indexOf('/') + 1))));
            case "join" -> server.join(words[1], Arrays.asList(words).subList(2, words.length));
            case "quit" -> server.quit(online(server, words[1]));
            case "handshake" -> new Client(server, online(server, words[1]))
                    .handshake(words[2], option(words, "mods="), option(words, "packs="));
            case "send" -> server.getMessenger().dispatch(online(server, words[1]), words[2],
                    HexFormat.of().parseHex(words.length > 3 ? words[3] : ""));
            case "economy" -> server.registerEconomy();
            default -> {
                // Rejects a line that has no leading slash, unlike a Paper console, which runs it
                // as a command.
                if (!line.startsWith("/")) {
                    throw new IllegalArgumentException("unknown line: " + line);
                }
                server.dispatch(server.getConsoleSender(), line.substring(1));
            }
        }
    }

    private static Player online(Server server, String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private static List<String> option(String[] words, String prefix) {
        List<String> values = new ArrayList<>();
        for (String word : words) {
            if (word.startsWith(prefix) && word.length() > prefix.length()) {
                values.addAll(Arrays.asList(word.substring(prefix.length()).split(",")));
            }
        }
        return values;
    }

    private static void startDiscord(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            System.out.println("[discord] " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        http.start();
    }
}
