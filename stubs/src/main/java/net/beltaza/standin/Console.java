// Stand-in of the Minecraft host: the console, reading lines from standard input or a script (own code).
package net.beltaza.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * {@code java -jar standin-server.jar [--root <dir>] <plugin.jar>... [script.txt]}: starts the
 * stand-in server with the plug-ins, then performs the script's lines (or standard input's),
 * printing each line before what it produced.
 */
public final class Console {

    private Console() {}

    public static void main(String[] args) throws IOException {
        Path root = null;
        Path script = null;
        List<Path> jars = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--root") && i + 1 < args.length) root = Path.of(args[++i]);
            else if (args[i].endsWith(".jar")) jars.add(Path.of(args[i]));
            else script = Path.of(args[i]);
        }
        if (root == null) root = Files.createTempDirectory("standin-");
        StandinServer server = StandinServer.start(root, System.out::println, jars.toArray(new Path[0]));
        try (BufferedReader in = script != null ? Files.newBufferedReader(script, StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank()) continue;
                if (!line.strip().startsWith("#")) System.out.println("> " + line.strip());
                server.run(line);
            }
        } finally {
            server.stop();
        }
    }
}
