package net.beltaza.staff.lib.storage;

import java.util.Map;

/**
 * Records in namespaces: each record is a key with flat string fields. Thread-safe; failures are
 * unchecked exceptions.
 */
public interface Storage {

    /** A copy of every record of the namespace, key to fields. Never null. */
    Map<String, Map<String, String>> readAll(String namespace);

    /** Stores the record, replacing any earlier one of that key. */
    void write(String namespace, String key, Map<String, String> record);

    /** Removes the record; a missing one is no error. */
    void delete(String namespace, String key);

    /** Makes the earlier writes and deletes durable. */
    void flush();

    /** Flushes and releases the storage. */
    void close();
}
