/*
 * Checks the op guard, which is off by default. Once it is switched on by rewriting the settings
 * and reloading, it takes OP from anyone not on the allowlist, kicks or bans them, logs a warning
 * and tells staff. With console-only on, players, even allowlisted ones, cannot run /op or /deop.
 */
package net.beltaza.staff;

import org.junit.jupiter.api.Test;

/** The op guard: OP outside the allowlist is taken away (kick, ban), and /op is left to the console. */
class OpGuardTest extends StandinCase {

    /**
     * %s takes the name and then the op flag; %1$s reuses the name for the display and list names.
     */
    private static final String OP = "[info %s] op: %s, health: 20.0, display name: %1$s, list name: %1$s";

    @Test
    void opOutsideTheAllowlistIsRemovedAndOpIsConsoleOnly() throws Exception {
        // The wait leaves room for a guard check, yet with the guard off Alice keeps OP.
        server.run("join Mod", "op Mod", "join Alice", "console op Alice", "wait 100");
        expect("info Alice", OP.formatted("Alice", true)); // the guard is off by default

        // Turns the guard on with console-only, kick as the action and Mod alone on the allowlist.
        settings("console skstaff reload", "op-guard:\n  enabled: false", "op-guard:\n  enabled: true",
                "console-only: false", "console-only: true", "action: deop", "action: kick", "allowlist: []", "allowlist: [Mod]");
        expect("wait 100", "[Alice] kicked: OP is restricted on this server.",
                "[log] [SKStaff] WARNING op-guard: Alice had OP without being on the op-guard allowlist. OP removed, action: kick",
                "[Mod] [op-guard] Alice had OP without being on the op-guard allowlist. OP removed, action: kick");
        // Mod, though allowlisted, cannot run /op or the namespaced /minecraft:deop from chat, so
        // Bob stays without OP and Mod keeps it.
        expect("join Bob\ncmd Mod /op Bob\ncmd Mod /minecraft:deop Mod\ninfo Bob\ninfo Mod",
                "[Mod] That command can only be run from the console.", OP.formatted("Bob", false), OP.formatted("Mod", true),
                "[Mod] [op-guard] Mod tried to run /minecraft:deop - blocked, op-guard.console-only is on.");

        settings("console skstaff reload", "action: kick", "action: ban");
        // With the ban action Bob is caught as he joins with OP, and his next join is refused by a
        // ban that carries the guard's reason.
        expect("quit Bob\nconsole op Bob\njoin Bob", "[Bob] kicked: OP is restricted on this server.",
                "[Mod] [op-guard] Bob had OP without being on the op-guard allowlist. OP removed, action: ban");
        expect("join Bob", "[Bob] kicked: You are banned from this server. / Reason: OP is restricted on this server.");
    }
}
