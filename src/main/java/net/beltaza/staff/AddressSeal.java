package net.beltaza.staff;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The key that locks the stored IP addresses: AES-GCM with a fresh IV per address, so the database
 * holds no address in the clear, while {@code /ip} and the alt search still get them back.
 * <p>
 * The key lives in {@code ip-key.txt} in the data folder - made on the first start, read on every
 * later one. Used from the save thread and the main thread, so every call builds its own Cipher.
 */
final class AddressSeal {

    /** Starts every sealed value; never part of an IPv4 or IPv6 address. */
    private static final String PREFIX = "~";
    private static final String FILE = "ip-key.txt";
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKeySpec key;

    private AddressSeal(byte[] key) {
        this.key = new SecretKeySpec(key, "AES");
    }

    /** Reads the key, or makes one on the first start - null with a warning when neither works. */
    static AddressSeal load(File dataFolder, Logger log) {
        File file = new File(dataFolder, FILE);
        try {
            if (!file.exists()) {
                byte[] fresh = new byte[32];
                RANDOM.nextBytes(fresh);
                Files.createDirectories(dataFolder.toPath());
                Files.writeString(file.toPath(), "# Locks the stored IP addresses. Keep it secret;"
                        + " replacing it makes the stored addresses unreadable.\n"
                        + Base64.getEncoder().encodeToString(fresh) + "\n", StandardCharsets.UTF_8);
                return new AddressSeal(fresh);
            }
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                byte[] bytes = Base64.getDecoder().decode(line);
                if (bytes.length != 16 && bytes.length != 24 && bytes.length != 32) {
                    break;
                }
                return new AddressSeal(bytes);
            }
            log.warning(file + " holds no valid key - IP addresses are not recorded.");
        } catch (IOException | IllegalArgumentException e) {
            log.warning("Could not read or write " + file + " (" + e.getMessage()
                    + ") - IP addresses are not recorded.");
        }
        return null;
    }

    /** Whether a stored value is sealed - false for an address from before the sealing. */
    static boolean sealed(String stored) {
        return stored.startsWith(PREFIX);
    }

    /** The sealed form - no ',' or '|' in it - or null when sealing failed. */
    String seal(String ip) {
        try {
            byte[] iv = new byte[IV_BYTES];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] body = cipher.doFinal(ip.getBytes(StandardCharsets.UTF_8));
            byte[] out = ByteBuffer.allocate(iv.length + body.length).put(iv).put(body).array();
            return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(out);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** The address, or null for a value sealed with another key or damaged. */
    String open(String sealed) {
        try {
            byte[] in = Base64.getUrlDecoder().decode(sealed.substring(PREFIX.length()));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, in, 0, IV_BYTES));
            return new String(cipher.doFinal(in, IV_BYTES, in.length - IV_BYTES), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
