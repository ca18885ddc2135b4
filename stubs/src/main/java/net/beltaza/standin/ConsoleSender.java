// Stand-in of the Minecraft host: the console as a command sender (own code).
package net.beltaza.standin;

import java.util.Map;

import org.bukkit.command.ConsoleCommandSender;

public class ConsoleSender implements ConsoleCommandSender {
    private final StandinServer server;

    ConsoleSender(StandinServer server) { this.server = server; }

    @Override
    public void sendMessage(String message) {
        if (message != null) for (String line : message.split("\n", -1)) server.print("[console] " + Out.strip(line));
    }

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String name) { return server.getPluginManager().hasPermission(true, Map.of(), name); }
    @Override public boolean isOp() { return true; }
    @Override public void setOp(boolean value) { throw new UnsupportedOperationException("Cannot change operator status of server console"); }
}
