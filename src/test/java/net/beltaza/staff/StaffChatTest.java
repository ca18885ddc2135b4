/*
 * Checks that staff chat reaches only staff and the log, whether sent by a player or by the
 * console. A chat line starting with "#" goes to staff with the "#" removed, and the /sc toggle
 * routes all chat to staff and survives a restart.
 */
package net.beltaza.staff;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** Staff chat: /sc with a message, the chat prefix and the sticky toggle. */
class StaffChatTest extends StandinCase {

    /**
     * Alice and Carol are staff and Bob is not; the trailing newline lets each test append its own
     * lines.
     */
    private static final String JOIN = "join Alice\njoin Carol\njoin Bob\nop Alice\nop Carol\n";

    @Test
    void scMessageReachesOnlyStaffAndTheLog() {
        assertFalse(expect(JOIN + "cmd Alice /sc hello", "[Alice] [SC] Alice: hello", "[Carol] [SC] Alice: hello",
                "[log] [SKStaff] INFO [SC] Alice: hello").toString().contains("[Bob] [SC]"));
        expect("console sc hi", "[Carol] [SC] Console: hi");
        expect("cmd Bob /sc hi", "[Bob] [Staff] You do not have permission to do that.");
    }

    @Test
    void prefixAndStickyToggleRouteChatToStaff() {
        // Bob's "#" line stays ordinary chat because he is not staff.
        assertFalse(expect(JOIN + "chat Alice #secret\nchat Bob #x", "[Carol] [SC] Alice: secret", "[Carol] <Bob> #x")
                .toString().contains("[Bob] [SC]"));
        expect("cmd Alice /sc", "[Alice] [Staff] Staff chat on - your messages go to the staff.");
        server.run("restart", "join Alice", "join Carol", "join Bob");
        assertFalse(expect("chat Alice sticky", "[Carol] [SC] Alice: sticky").toString().contains("<Alice>"));
        expect("cmd Alice /sc", "[Alice] [Staff] Staff chat off.");
        expect("chat Alice public", "[Bob] <Alice> public");
    }
}
