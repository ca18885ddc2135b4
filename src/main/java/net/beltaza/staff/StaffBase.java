package net.beltaza.staff;

import java.util.List;
import java.util.Map;

import net.beltaza.staff.lib.SKModule;
import net.beltaza.staff.lib.config.ConfigFile;
import net.beltaza.staff.lib.platform.Startup;
import net.beltaza.staff.lib.text.Text;

import org.bukkit.command.CommandSender;

/**
 * Startup shell - opens {@code settings.yml} at load time and owns setup, reload and shutdown. It
 * knows nothing about any feature; subclasses fill in {@link #start()} and {@link #stop()}.
 */
public abstract class StaffBase extends SKModule {

    /** Paths in settings.yml whose contents belong to the server owner, handed to the loader. */
    private static final String[] GEHOERT_DEM_KAEUFER = {"freeze.allowed-commands", "freeze.on-quit-commands",
            "cmdspy.ignored-commands", "sign-filter.words", "stash.loot"};

    /** The settings file. */
    private ConfigFile config;
    /** Whether {@link #onLoad()} already built the config for this start. */
    private boolean freshFromLoad;

    // ==============================================================================================
    // Lifecycle
    // ==============================================================================================

    /** Load-time hook: set up anything safe to create early, like the module command list. */
    protected void beforeEnable() {}

    /** Open storage, hooks and listeners. Throwing aborts startup cleanly (see {@link #onEnable}). */
    protected abstract void start() throws Exception;

    /** Close everything {@link #start()} opened. */
    protected void stop() {}

    /** Opens the config so it can be read during load. */
    @Override
    public final void onLoad() {
        // Built at load so beforeEnable and anything else running before enable can read settings.
        // The flag lets the next onEnable reuse this config instead of reading the file again.
        config = new ConfigFile(this, "settings.yml").load(true, GEHOERT_DEM_KAEUFER);
        freshFromLoad = true;
        // A failing beforeEnable is only logged; loading continues and start() still runs on
        // enable.
        try {
            beforeEnable();
        } catch (final RuntimeException e) {
            getLogger().warning("Could not prepare the command list: " + e);
        }
    }

    @Override
    public final void onEnable() {
        // When no onLoad ran just before this enable, the file is read again. Clearing the flag
        // makes every later enable reread it.
        if (!freshFromLoad) config = new ConfigFile(this, "settings.yml").load(true, GEHOERT_DEM_KAEUFER);
        freshFromLoad = false;
        // Any exception from start(), runtime ones included, lands in the catch and disables the
        // plugin, so Startup.melde only runs after a full start.
        try {
            start();
            Startup.melde(this);
        } catch (final Exception e) {
            // A failed start skips the startup report.
            getLogger().severe("Startup failed - check plugins/" + getName() + "/settings.yml");
            e.printStackTrace();
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        // stop() runs on every disable, not only after a successful start.
        stop();
    }

    // ==============================================================================================
    // Helpers for all subclasses
    // ==============================================================================================

    /** The settings file. */
    protected ConfigFile config() {
        return config;
    }

    /**
     * This swaps in a new ConfigFile instead of updating the old one, so a reference taken from
     * config() earlier still points at the previous object.
     */
    protected void reloadConfigFile() {
        config = new ConfigFile(this, "settings.yml").load(true, GEHOERT_DEM_KAEUFER);
    }

    // ==============================================================================================
    // Messages, straight from settings.yml
    // ==============================================================================================

    /** Sends the {@code messages.<key>} line from settings.yml to sender, {@code {name}} placeholders applied. */
    public void tell(final CommandSender sender, final String key, final Map<String, String> vars) {
        // A missing or empty message key sends nothing, so a message can be silenced by blanking
        // it in settings.yml.
        final String line = line(key, vars);
        if (line != null) sender.sendMessage(line);
    }

    public void tell(final CommandSender sender, final String key) {
        tell(sender, key, Map.of());
    }

    /** The configured message with the {@code prefix} element prepended, or {@code null} if absent/empty. */
    String line(final String key, final Map<String, String> vars) {
        final String raw = config.yaml().getString("messages." + key, "");
        // Both a missing and an empty key give null, which tell treats as send nothing.
        if (raw == null || raw.isEmpty()) return null;
        // The prefix is joined before placeholders are applied, so {name} placeholders in the
        // prefix are filled as well. Colour codes are translated last, after substitution.
        return Text.chat(Text.apply(config.yaml().getString("prefix", "") + raw, vars));
    }

    /** The bare {@code messages.<key>} element - no prefix. Empty when missing. */
    String rawLine(final String key, final Map<String, String> vars) {
        final String raw = config.yaml().getString("messages." + key, "");
        // Returns "" instead of null so callers can concatenate the result without a check.
        if (raw == null || raw.isEmpty()) return "";
        return Text.chat(Text.apply(raw, vars));
    }

    /**
     * The {@code messages.<key>} lines from settings.yml, colour codes translated and their
     * {@code {name}} placeholders replaced by the values in {@code vars}. Empty when the key is
     * missing.
     */
    List<String> lines(final String key, final Map<String, String> vars) {
        // Each list entry is substituted and colour-translated on its own; a missing key gives an
        // empty list.
        return Text.apply(config.yaml().getStringList("messages." + key), vars).stream()
                .map(Text::chat).toList();
    }
}
