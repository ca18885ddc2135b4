/*
 * Checks that a value sealed with one folder's AddressSeal cannot be opened by an instance loaded
 * from another folder. A truncated or extended seal must also open to null. Finally, load must
 * return null once the second folder's ip-key.txt is overwritten with a comment and a non-key
 * line.
 */
package net.beltaza.staff;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AddressSealTest {

    private static final Logger LOG = Logger.getLogger("AddressSealTest");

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
