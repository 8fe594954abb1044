package px86.friendmod;

import static org.junit.jupiter.api.Assertions.fail;

import friendmod.backend.BackendServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Runs the game as the README does: the backend stand-in in this JVM, each player a launcher process driven through its standard input.
final class GameHarness {
    /**
     * Paths resolve against the working directory, so tests must run from the project root that
     * holds target/.
     */
    private static final Path PROJECT = Path.of("").toAbsolutePath();

    private GameHarness() {
    }

    static BackendServer backend(Path dataDir) throws IOException {
        return BackendServer.start(0, 0, "localhost", dataDir);
    }

    static final class Client implements AutoCloseable {
        private final Process process;
        private final BufferedReader output;
        private final PrintWriter input;
        final Path gameDir;

        Client(Path root, String name, BackendServer backend, String... launcherArgs) throws IOException {
            this.gameDir = root.resolve(name);
            Files.createDirectories(this.gameDir.resolve("config"));
            // Points the mod at this backend before the game starts; each client gets its own
            // config under its game directory.
            Files.writeString(this.gameDir.resolve("config/friendmod.properties"), "api_base_url=http://127.0.0.1:" + backend.port() + "/\n");
            // Joined with ':', the Unix path separator; target/classpath.txt must already exist.
            String classpath = PROJECT.resolve("target/classes") + ":" + Files.readString(PROJECT.resolve("target/classpath.txt")).trim();
            List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classpath,
                "net.fabricmc.loader.launch.ClientLauncher", "--username", name, "--gameDir", this.gameDir.toString()));
            command.addAll(List.of(launcherArgs));
            // Standard error goes to a per-player log; standard output stays the command channel
            // read by run.
            this.process = new ProcessBuilder(command).redirectError(root.resolve(name + ".log").toFile()).start();
            this.output = new BufferedReader(new InputStreamReader(this.process.getInputStream(), StandardCharsets.UTF_8));
            // Autoflush makes each println reach the game at once; without it run would wait for a
            // reply forever.
            this.input = new PrintWriter(this.process.getOutputStream(), true, StandardCharsets.UTF_8);
        }

        // One command; its output without the echo and the closing "ok".
        String run(String command) throws IOException {
            this.input.println(command);
            StringBuilder result = new StringBuilder();
            String line;
            // Stops at the closing "ok" or at end of stream; any "error" line fails the test at
            // once.
            while ((line = this.output.readLine()) != null && !line.equals("ok")) {
                if (line.startsWith("error")) {
                    fail(command + ": " + line);
                }
                if (!line.startsWith("> ")) {
                    result.append(line).append('\n');
                }
            }
            return result.toString();
        }

        // Types a message into the chat field of the Friends screen and sends it with Enter.
        void send(String message) throws IOException {
            run("click 250 210");
            run("type " + message);
            run("key 257");
        }

        // Lets the game run until "show" matches, and gives the first group (or the whole match).
        String until(String regex) throws IOException {
            Pattern pattern = Pattern.compile(regex);
            String shown = "";
            // 60 tries with 0.25 s waits give about 15 s before giving up.
            for (int attempt = 0; attempt < 60; attempt++) {
                shown = run("show");
                Matcher matcher = pattern.matcher(shown);
                if (matcher.find()) {
                    return matcher.groupCount() > 0 ? matcher.group(1) : matcher.group();
                }
                run("wait 0.25");
            }
            // fail always throws; its generic return only satisfies the return type.
            return fail("no " + regex + " in:\n" + shown);
        }

        @Override
        public void close() {
            this.input.println("quit");
            this.input.close();
            // destroy ends the process even if "quit" went unread.
            this.process.destroy();
        }
    }

    // Friends through the screens from the title screen: the first sends, the second accepts; both end on the Friends screen.
    static void befriend(Client from, String fromName, Client to, String toName) throws IOException {
        // A player is known to the backend from its first sign-in, on its first tick
        to.run("click Friends");
        to.run("wait 1");
        from.run("click Friends");
        from.run("click Add Friends");
        from.run("click 100 104");
        from.run("type " + toName);
        from.run("click Send Request");
        from.run("click Back");
        // The sender's request shows as a "* " mark on the receiver's Add Friends button.
        to.until("\\* Add Friends");
        to.run("click * Add Friends");
        to.until("Accept " + fromName);
        to.run("click Accept " + fromName);
        to.until("No pending requests");
        to.run("click Back");
        to.until("button \"" + fromName);
        from.until("button \"" + toName);
    }

    // A game server of the stand-in protocol: answers each joining player with a welcome line and keeps the connection.
    static ServerSocket gameServer(String host) throws IOException {
        // Bound to loopback on a free port; callers read it through getLocalPort.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket player = server.accept();
                    // The first line the player sends is taken as its name.
                    String name = new BufferedReader(new InputStreamReader(player.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    player.getOutputStream().write(("Welcome to " + host + "'s world, " + name + "\n").getBytes(StandardCharsets.UTF_8));
                } catch (IOException exception) {
                    // Closing the server makes accept throw, which ends this thread.
                    return;
                }
            }
        });
        // Daemon, so a server left open never keeps the JVM alive.
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }
}
