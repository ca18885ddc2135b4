/*
 * Builds a Plugin for unit tests as a dynamic proxy that answers only for the data folder, a
 * logger and bundled resources, so config code can run without a server. Log records collect in a
 * list as "LEVEL message" for assertions.
 */
package net.beltaza.staff.lib;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/** Test helper: a Plugin with a data folder, bundled resources and a logger that keeps its lines. */
public final class TestPlugin {

    public final List<String> log = new ArrayList<>();
    public final Plugin plugin;

    public TestPlugin(File dataFolder, Map<String, String> resources) {
        Logger logger = Logger.getAnonymousLogger();
        // Without parent handlers, records skip the console and go only into the list.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { log.add(r.getLevel() + " " + r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        // Calls are answered by method name. A resource comes back as a new UTF-8 stream over the
        // map's text, or null when absent. hashCode, equals and toString are identity-based so the
        // proxy works as a key. Any other method throws.
        plugin = (Plugin) Proxy.newProxyInstance(Plugin.class.getClassLoader(), new Class<?>[] {Plugin.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getDataFolder" -> dataFolder;
                    case "getLogger" -> logger;
                    case "getResource" -> resources.containsKey((String) args[0])
                            ? new ByteArrayInputStream(resources.get((String) args[0]).getBytes(StandardCharsets.UTF_8))
                            : null;
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    case "toString" -> "TestPlugin";
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }
}
