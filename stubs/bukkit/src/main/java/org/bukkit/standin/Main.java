// Stand-in for a Bukkit server's launcher: java -jar stub-bukkit-1.0.0.jar SERVER_DIR PLUGIN_JAR...
// Loads each plugin jar, starts the 20-ticks-a-second main thread, and reads console lines (see Console)
// from standard input until `stop` or the end of the input.
package org.bukkit.standin;

import java.nio.file.Path;

import org.bukkit.Server;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: java -jar stub-bukkit-1.0.0.jar SERVER_DIR PLUGIN_JAR...");
            System.exit(2);
        }
        Server server = new Server(Path.of(args[0]), System.out);
        for (int i = 1; i < args.length; i++) server.loadPlugin(Path.of(args[i]));
        server.start();
        server.print(Console.HELP);
        // The console reads on its own thread, so a `stop` command from anywhere ends the program too.
        Thread console = new Thread(() -> {
            try {
                server.runConsole(System.in);
            } catch (Exception e) {
                server.shutdown();
            }
        }, "Console");
        console.setDaemon(true);
        console.start();
        server.awaitStop();
        System.exit(0);
    }
}
