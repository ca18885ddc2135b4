/*
 * Exercises the sign word filter. With it off, a sign is stored as written. Once enabled, a listed
 * word is masked with stars, logged, and reported to the writer and to staff; an op's sign is left
 * alone; in block mode every line is cleared. Sign lines are given separated by "|".
 */
package net.beltaza.staff;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** The sign word filter: off by default, mask mode with staff notice, bypass, block mode. */
class SignFilterTest extends StandinCase {

    @Test
    void filterMasksOrBlocksWordsAndTellsStaff() throws Exception {
        expect("join Alice\njoin Bob\nop Alice\ncmd Alice /signspy\nsign Bob 4 64 4 oh shit|||\nblock 4 64 4",
                "[block 4 64 4] oh shit |  |  | ");

        settings("console skstaff reload", "sign-filter:\n  enabled: false", "sign-filter:\n  enabled: true");
        // "sh1t" and "SHIT!" are caught while "shitake" is not, and the mask keeps the word's
        // length and the trailing "!".
        expect("sign Bob 5 64 5 oh sh1t|shitake|SHIT!|\nblock 5 64 5",
                "[log] [SKStaff] INFO Sign filter: Bob at world 5 64 5 -> oh sh1t | shitake | SHIT!",
                "[Bob] [Staff] A word on your sign was masked.",
                "[Alice] [Staff] Bob wrote sh1t on a sign at world 5 64 5: oh sh1t | shitake | SHIT!",
                "[Alice] [Sign] Bob @ world 5 64 5: oh **** | shitake | ****!",
                "[block 5 64 5] oh **** | shitake | ****! | ");
        // A letter whose lower case is longer keeps the positions in line.
        expect("sign Bob 1 64 1 \u0130 fuck\nblock 1 64 1", "[Bob] [Staff] A word on your sign was masked.",
                "[Alice] [Staff] Bob wrote fuck on a sign at world 1 64 1: \u0130 fuck", "[block 1 64 1] \u0130 **** |  |  | ");
        // Alice is op, so her sign is neither filtered nor logged.
        assertFalse(server.run("sign Alice 6 64 6 shit|||").toString().contains("Sign filter"));

        settings("console skstaff reload", "mode: mask", "mode: block");
        // In block mode the whole sign is emptied, the deny sound plays, and no sign-spy line goes
        // out.
        assertFalse(expect("sign Bob 7 64 7 fuck|||\nblock 7 64 7",
                "[Bob] [Staff] Your sign contains a word that is not allowed.", "[Bob] sound: entity.villager.no",
                "[block 7 64 7]  |  |  | ").toString().contains("[Sign]"));
    }
}
