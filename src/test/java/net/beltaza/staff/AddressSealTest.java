package net.beltaza.staff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AddressSealTest {

    private static final Logger LOG = Logger.getLogger("AddressSealTest");

    @Test
    void sealsReversiblyWithoutSeparatorsAndKeepsTheKey(@TempDir Path dir) {
        AddressSeal seal = AddressSeal.load(dir.toFile(), LOG);
        assertNotNull(seal);
        assertTrue(Files.exists(dir.resolve("ip-key.txt")));
        for (String ip : new String[] {"203.0.113.7", "2001:db8::1"}) {
            String sealed = seal.seal(ip);
            assertFalse(sealed.contains(",") || sealed.contains("|") || sealed.contains(ip), sealed);
            assertTrue(AddressSeal.sealed(sealed));
            assertFalse(AddressSeal.sealed(ip));
            assertNotEquals(sealed, seal.seal(ip), "a fresh IV per address");
            assertEquals(ip, seal.open(sealed));
            // The next start reads the same key back.
            assertEquals(ip, AddressSeal.load(dir.toFile(), LOG).open(sealed));
        }
    }

    @Test
    void refusesForeignKeysAndBrokenValues(@TempDir Path a, @TempDir Path b) throws Exception {
        String sealed = AddressSeal.load(a.toFile(), LOG).seal("203.0.113.7");
        AddressSeal other = AddressSeal.load(b.toFile(), LOG);
        assertNull(other.open(sealed));
        assertNull(other.open(sealed.substring(0, 10)));
        assertNull(other.open(sealed + "!"));

        File broken = b.resolve("ip-key.txt").toFile();
        Files.writeString(broken.toPath(), "# comment\nnot a key\n");
        assertNull(AddressSeal.load(b.toFile(), LOG));
    }
}
