package net.beltaza.staff.lib.sound;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The configured sound cues, read from the {@code sounds} section: {@code <key>: "<sound>"} or
 * {@code <key>: {sound, volume, pitch}}, the sound being a namespaced key such as
 * {@code block.note_block.pling}. A missing or blank entry is silent.
 */
public final class Sounds {

    private record Cue(String sound, float volume, float pitch) {}

    private final Map<String, Cue> cues = new HashMap<>();

    /** Reads the section; null (no section) gives no sounds at all. */
    public Sounds(ConfigurationSection section) {
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(key);
            String sound = entry == null ? section.getString(key) : entry.getString("sound");
            if (sound == null || sound.isBlank()) continue;
            float volume = entry == null ? 1f : (float) entry.getDouble("volume", 1);
            float pitch = entry == null ? 1f : (float) entry.getDouble("pitch", 1);
            cues.put(key, new Cue(sound.trim(), volume, pitch));
        }
    }

    /** Plays the cue of that key to the player alone, at their location. Unknown keys do nothing. */
    public void play(Player player, String key) {
        Cue cue = cues.get(key);
        if (cue == null) return;
        player.playSound(player.getLocation(), cue.sound(), cue.volume(), cue.pitch());
    }
}
