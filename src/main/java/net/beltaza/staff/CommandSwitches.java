package net.beltaza.staff;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Die Schalter {@code commands.<name>: true|false} aus settings.yml - jeder Befehl ist an, solange
 * dort nichts anderes steht.
 */
final class CommandSwitches {

    /** Die beim Laden zurückgehaltenen Befehle und ihre Aliase. */
    record Dropped(List<String> commands, List<String> aliases) {
        boolean isEmpty() {
            return commands.isEmpty();
        }
    }

    private final ConfigurationSection schalter;

    CommandSwitches(YamlConfiguration settings) {
        this.schalter = settings.getConfigurationSection("commands");
    }

    /** @return ob der Befehl an ist; ohne Eintrag ist er es. */
    boolean wanted(String name) {
        return schalter == null || schalter.getBoolean(name, true);
    }

    /**
     * Nimmt die abgeschalteten Befehle aus der Beschreibung, bevor der Server die Befehle aus
     * plugin.yml registriert.
     *
     * @return was weggelassen wurde, oder {@code null}, wenn die Liste nicht ersetzt werden konnte
     */
    Dropped filter(PluginDescriptionFile description) {
        Map<String, Map<String, Object>> alle = description.getCommands();
        Map<String, Map<String, Object>> bleiben = new LinkedHashMap<>();
        List<String> befehle = new ArrayList<>();
        List<String> aliase = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> eintrag : alle.entrySet()) {
            if (wanted(eintrag.getKey())) {
                bleiben.put(eintrag.getKey(), eintrag.getValue());
                continue;
            }
            befehle.add(eintrag.getKey());
            // plugin.yml erlaubt einen einzelnen Alias als Text oder eine Liste.
            Object a = eintrag.getValue().get("aliases");
            if (a instanceof Iterable<?> liste) {
                for (Object alias : liste) aliase.add(String.valueOf(alias));
            } else if (a != null) {
                aliase.add(String.valueOf(a));
            }
        }
        if (befehle.isEmpty()) return new Dropped(List.of(), List.of());
        try {
            // Das Feld ist privat und hält eine unveränderliche Karte; also wird es ersetzt.
            Field feld = PluginDescriptionFile.class.getDeclaredField("commands");
            feld.setAccessible(true);
            feld.set(description, Collections.unmodifiableMap(bleiben));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
        return new Dropped(List.copyOf(befehle), List.copyOf(aliase));
    }

    /**
     * Versteckt abgeschaltete Befehle in der Befehlskarte und bringt angeschaltete zurück. Nur
     * Einträge, deren Wert genau unser Befehl ist, werden entfernt; fremde bleiben unberührt.
     *
     * @return ob sich die Karte geändert hat
     */
    boolean apply(Map<String, PluginCommand> ours, Map<String, Command> knownCommands, String ourPluginLowerCase) {
        boolean geaendert = false;
        for (Map.Entry<String, PluginCommand> eintrag : ours.entrySet()) {
            PluginCommand befehl = eintrag.getValue();
            List<String> namen = new ArrayList<>();
            namen.add(befehl.getName().toLowerCase(Locale.ROOT));
            for (String alias : befehl.getAliases()) namen.add(alias.toLowerCase(Locale.ROOT));
            boolean an = wanted(eintrag.getKey());
            for (String name : namen) {
                String mitPlugin = ourPluginLowerCase + ":" + name;
                if (an) {
                    // Ein bloßer Name, den inzwischen ein anderes Plugin hat, bleibt dessen.
                    geaendert |= knownCommands.putIfAbsent(name, befehl) == null;
                    geaendert |= knownCommands.putIfAbsent(mitPlugin, befehl) == null;
                } else {
                    geaendert |= entferne(knownCommands, name, befehl);
                    geaendert |= entferne(knownCommands, mitPlugin, befehl);
                }
            }
        }
        return geaendert;
    }

    private static boolean entferne(Map<String, Command> knownCommands, String name, PluginCommand befehl) {
        if (knownCommands.get(name) != befehl) return false;
        knownCommands.remove(name);
        return true;
    }
}
