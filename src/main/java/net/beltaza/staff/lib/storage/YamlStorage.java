/*
 * Keeps every namespace's records in memory, loads each namespace file the first time it is used,
 * and tracks which namespaces changed since the last flush. readAll, write and delete work only on
 * this cache; flush writes each changed namespace to a temp file and moves it over the real one.
 * All cache access runs under the instance lock.
 */
package net.beltaza.staff.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * File storage: {@code <folder>/<namespace>.yml}, each top-level key a record with its fields. The
 * records are kept in memory; flush rewrites the changed files atomically (temp file, then move).
 */
final class YamlStorage implements Storage {

    private final Path folder;
    /**
     * Maps namespace, then record key, then field name to value. A namespace appears here once it
     * is loaded, even if it is empty.
     */
    private final Map<String, Map<String, Map<String, String>>> data = new HashMap<>();
    /**
     * Insertion-ordered, so flush saves namespaces in the order they first changed. A namespace
     * listed here is always already in data, because it is added only after namespace() has loaded
     * it.
     */
    private final Set<String> dirty = new LinkedHashSet<>();

    YamlStorage(File folder) {
        this.folder = folder.toPath();
        try {
            Files.createDirectories(this.folder);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not create the storage folder " + folder, e);
        }
    }

    @Override
    public synchronized Map<String, Map<String, String>> readAll(String namespace) {
        // Each field map is copied too, so callers cannot change the cache through the result.
        Map<String, Map<String, String>> copy = new LinkedHashMap<>();
        namespace(namespace).forEach((key, fields) -> copy.put(key, new LinkedHashMap<>(fields)));
        return copy;
    }

    @Override
    public synchronized void write(String namespace, String key, Map<String, String> record) {
        namespace(namespace).put(key, new LinkedHashMap<>(record));
        // The namespace is marked dirty even when the record did not change.
        dirty.add(namespace);
    }

    @Override
    public synchronized void delete(String namespace, String key) {
        if (namespace(namespace).remove(key) != null) dirty.add(namespace);
    }

    @Override
    public synchronized void flush() {
        for (var it = dirty.iterator(); it.hasNext(); ) {
            // The entry is removed only after save succeeds, so a namespace that fails to save,
            // and every one after it, stays dirty for the next flush.
            save(it.next());
            it.remove();
        }
    }

    @Override
    public void close() {
        // This method is not synchronized itself; the lock is taken inside flush.
        flush();
    }

    private Path file(String namespace) {
        return folder.resolve(namespace + ".yml");
    }

    /** The records of the namespace, read from its file on first use. */
    private Map<String, Map<String, String>> namespace(String namespace) {
        Map<String, Map<String, String>> records = data.get(namespace);
        if (records != null) return records;
        records = new LinkedHashMap<>();
        Path file = file(namespace);
        // A missing file gives an empty namespace; the file is created by the first flush after a
        // change.
        if (Files.exists(file)) {
            YamlConfiguration yaml = new YamlConfiguration();
            try {
                yaml.loadFromString(Files.readString(file, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read " + file, e);
            } catch (InvalidConfigurationException e) {
                // Thrown rather than read as empty, so the next flush cannot overwrite the data.
                throw new IllegalStateException(file + " is broken: " + e.getMessage(), e);
            }
            for (String key : yaml.getKeys(false)) {
                ConfigurationSection section = yaml.getConfigurationSection(key);
                // Top-level keys that are not sections, such as a plain value, are skipped, so
                // they vanish from the file at the next save.
                if (section == null) continue;
                Map<String, String> fields = new LinkedHashMap<>();
                for (String field : section.getKeys(false)) fields.put(field, section.getString(field));
                records.put(key, fields);
            }
        }
        // The namespace is cached only after a successful read, so a read that threw is tried
        // again on the next call.
        data.put(namespace, records);
        return records;
    }

    private void save(String namespace) {
        YamlConfiguration yaml = new YamlConfiguration();
        data.get(namespace).forEach((key, fields) -> {
            ConfigurationSection section = yaml.createSection(key);
            fields.forEach((field, value) -> {
                // Null field values are left out of the file, so reading it back gives no entry
                // for that field.
                if (value != null) section.set(field, value);
            });
        });
        Path file = file(namespace);
        // The temp file sits in the same folder, so the move stays on one file system; where an
        // atomic move is refused, a plain replacing move is used instead.
        Path temp = folder.resolve(namespace + ".yml.tmp");
        try {
            Files.writeString(temp, yaml.saveToString(), StandardCharsets.UTF_8);
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write " + file, e);
        }
    }
}
