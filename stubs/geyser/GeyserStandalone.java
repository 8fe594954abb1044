// Stand-in for Geyser Standalone, the Bedrock-to-Java proxy (not available here): it reads config.yml
// from the working directory, binds the Bedrock UDP port, reports "Done" and runs until "stop" or the end of its input.
package geyser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public final class GeyserStandalone {
    private GeyserStandalone() {
    }

    public static void main(String[] args) throws IOException {
        long startedAt = System.nanoTime();
        Map<String, String> config = readConfig(Path.of("config.yml"));
        int bedrockPort = Integer.parseInt(config.getOrDefault("bedrock.port", "19132"));
        String remote = config.getOrDefault("remote.address", "127.0.0.1") + ":" + config.getOrDefault("remote.port", "25565");
        // Binds only the loopback address and forwards no traffic. Geyser, by default, listens on
        // all interfaces and translates Bedrock clients to the Java server.
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), bedrockPort))) {
            System.out.println("Bedrock players join on UDP port " + bedrockPort + ", forwarded to " + remote);
            System.out.printf("Done (%.3fs)! Run /geyser help for help!%n", (System.nanoTime() - startedAt) / 1e9);
            System.out.flush();
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
                System.out.println("Unknown command: " + line.trim());
            }
        }
        System.out.println("Geyser stopped.");
    }

    // Reads the two-level "section:\n  key: value" layout of config.yml into "section.key" entries.
    private static Map<String, String> readConfig(Path path) throws IOException {
        Map<String, String> values = new HashMap<>();
        String section = "";
        for (String line : Files.readAllLines(path)) {
            if (line.isBlank() || line.trim().startsWith("#") || !line.contains(":")) {
                continue;
            }
            String key = line.substring(0, line.indexOf(':')).trim();
            String value = line.substring(line.indexOf(':') + 1).trim();
            if (!Character.isWhitespace(line.charAt(0))) {
                section = key;
            } else {
                values.put(section + "." + key, value);
            }
        }
        return values;
    }
}
