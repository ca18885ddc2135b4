/*
 * Maps configured cue keys to sound names once, at construction, and plays a cue to one player.
 */
package net.beltaza.staff.lib.sound;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The configured sound cues, read from the {@code sounds} section: {@code <key>: "<sound>"}, the
 * sound being a namespaced key such as {@code block.note_block.pling}, played at volume and pitch 1.
 * A missing or blank entry is silent.
 */
public final class Sounds {

    private final Map<String, String> cues = new HashMap<>();

    /** Reads the section; null (no section) gives no sounds at all. */
    public Sounds(ConfigurationSection section) {
        if (section == null) return;
        // Only direct keys are read. Values are trimmed, and blank ones are skipped, so their key
        // behaves like an unknown one.
        for (String key : section.getKeys(false)) {
            String sound = section.getString(key);
            if (sound == null || sound.isBlank()) continue;
            cues.put(key, sound.trim());
        }
    }

    /** Plays the cue of that key to the player alone, at their location. Unknown keys do nothing. */
    public void play(Player player, String key) {
        String sound = cues.get(key);
        if (sound == null) return;
        // The sound is passed as a name string rather than a Sound constant, so any namespaced key
        // can be configured.
        player.playSound(player.getLocation(), sound, 1f, 1f);
    }
}
