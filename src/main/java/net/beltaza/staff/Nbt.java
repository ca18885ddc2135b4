/*
 * Converts gzip-wrapped NBT binary data to and from plain Java values, renders those values as
 * SNBT text and deep-copies them. Reading starts at readRoot, which demands a compound root, then
 * readCompound and readPayload recurse on tag type ids. Writing mirrors this with writeCompound
 * and writePayload, using typeOf to derive each tag id from the Java class of the value. Nesting
 * depth is tracked while reading and capped by MAX_DEPTH, and every length read is checked for
 * sign. The class holds no state.
 */
package net.beltaza.staff;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Minimal, dependency-free NBT codec.
 *
 * <p>Data is plain Java objects: compounds are {@link Compound} (a {@link LinkedHashMap}),
 * byte/short/int/long/float/double map to their boxed types, byte[] to byte[], {@code int[]}
 * to int[], {@code long[]} to long[], and NBT lists to {@link ListTag}. Streams are read and
 * written gzip-compressed.
 */
final class Nbt {

    /**
     * Tag ids as they appear in the stream; END closes a compound and carries no name or payload.
     */
    static final byte END = 0, BYTE = 1, SHORT = 2, INT = 3, LONG = 4, FLOAT = 5, DOUBLE = 6,
            BYTE_ARRAY = 7, STRING = 8, LIST = 9, COMPOUND = 10, INT_ARRAY = 11, LONG_ARRAY = 12;

    /** Guard against pathological nesting in corrupt/hostile files. */
    private static final int MAX_DEPTH = 512;

    private Nbt() {
    }

    /** The root tag: its name (usually empty) and its compound value. */
    record Root(String name, Compound value) {
    }

    /** An NBT compound. */
    static final class Compound extends LinkedHashMap<String, Object> {
        Compound() {
            super();
        }

        /**
         * Copies only the top-level entries: nested compounds, lists and arrays stay shared with
         * m, so use copy for a deep copy.
         */
        Compound(Map<String, Object> m) {
            super(m);
        }

        /**
         * Each accessor returns null, or def, both when the key is absent and when it holds
         * another type, so callers can't tell the two apart.
         */
        Compound compound(String key) {
            return get(key) instanceof Compound c ? c : null;
        }

        ListTag list(String key) {
            return get(key) instanceof ListTag l ? l : null;
        }

        String string(String key) {
            return get(key) instanceof String s ? s : null;
        }

        /**
         * Accepts any boxed number and narrows it like a cast, so a stored Long or Double also
         * yields an int.
         */
        int integer(String key, int def) {
            return get(key) instanceof Number n ? n.intValue() : def;
        }
    }

    /** An NBT list: a uniform element type and the elements (always a {@link List}). */
    static final class ListTag {
        /**
         * Not final: for an empty list it is the only record of the element type, and writing
         * falls back to it then.
         */
        byte type;
        final List<Object> items;

        /**
         * Keeps the given list itself; later changes to it show up in the tag.
         */
        ListTag(byte type, List<Object> items) {
            this.type = type;
            this.items = items;
        }
    }

    // ---- Reading ----------------------------------------------------------------------

    /** Reads a gzip-compressed NBT file. */
    static Root readGzip(InputStream in) throws IOException {
        // The buffer serves the many single-byte reads; closing the chain also closes in, so
        // callers can't reuse that stream.
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)))) {
            return readRoot(data);
        }
    }

    /** Reads a gzip-compressed NBT file from bytes. */
    static Root readGzip(byte[] bytes) throws IOException {
        return readGzip(new ByteArrayInputStream(bytes));
    }

    /**
     * Layout is type byte, then a modified-UTF-8 name with a two-byte length, then the compound
     * payload; any other root type is rejected.
     */
    private static Root readRoot(DataInput in) throws IOException {
        byte type = in.readByte();
        if (type != COMPOUND) throw new IOException("Root tag is type " + type + ", expected a compound");
        String name = in.readUTF();
        return new Root(name, readCompound(in, 0));
    }

    /**
     * Keys are read until an END byte; a repeated key replaces the earlier value but keeps its
     * first position in the map.
     */
    private static Compound readCompound(DataInput in, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("NBT nested deeper than " + MAX_DEPTH);
        Compound out = new Compound();
        while (true) {
            byte type = in.readByte();
            if (type == END) return out;
            String key = in.readUTF();
            // Depth rises by one per nesting level, so MAX_DEPTH bounds recursion however
            // compounds and lists interleave.
            out.put(key, readPayload(in, type, depth + 1));
        }
    }

    private static Object readPayload(DataInput in, byte type, int depth) throws IOException {
        switch (type) {
            case BYTE:
                return in.readByte();
            case SHORT:
                return in.readShort();
            case INT:
                return in.readInt();
            case LONG:
                return in.readLong();
            case FLOAT:
                return in.readFloat();
            case DOUBLE:
                return in.readDouble();
            case BYTE_ARRAY: {
                // length has already rejected negative values. Like a list, the array grows only as
                // data actually arrives, so a corrupt length fails with EOFException rather than
                // forcing a huge allocation.
                int length = length(in);
                // Example: length 3000 starts at 1024 slots, grows to 2048 at i = 1024 and to 3000
                // at i = 2048; the long arithmetic keeps 2 * i from overflowing int.
                byte[] arr = new byte[Math.min(length, 1024)];
                for (int i = 0; i < length; i++) {
                    if (i == arr.length) arr = Arrays.copyOf(arr, (int) Math.min(length, 2L * i));
                    arr[i] = in.readByte();
                }
                return arr;
            }
            case STRING:
                return in.readUTF();
            case LIST: {
                // Lists check depth themselves, because a list of lists never passes through
                // readCompound.
                if (depth > MAX_DEPTH) throw new IOException("NBT nested deeper than " + MAX_DEPTH);
                byte elementType = in.readByte();
                int length = length(in);
                // A list of END tags may only be empty; an empty one keeps END as its recorded
                // type.
                if (elementType == END && length > 0) throw new IOException("List of END tags with " + length + " elements");
                // Capacity is capped like the arrays, so a huge declared length allocates nothing
                // until elements actually parse.
                List<Object> items = new ArrayList<>(Math.min(length, 1024));
                for (int i = 0; i < length; i++) items.add(readPayload(in, elementType, depth + 1));
                return new ListTag(elementType, items);
            }
            case COMPOUND:
                // Depth is passed unchanged because readCompound performs its own check on it.
                return readCompound(in, depth);
            case INT_ARRAY: {
                int length = length(in);
                // Grows the same way as the byte array above.
                int[] arr = new int[Math.min(length, 1024)];
                for (int i = 0; i < length; i++) {
                    if (i == arr.length) arr = Arrays.copyOf(arr, (int) Math.min(length, 2L * i));
                    arr[i] = in.readInt();
                }
                return arr;
            }
            case LONG_ARRAY: {
                int length = length(in);
                long[] arr = new long[Math.min(length, 1024)];
                for (int i = 0; i < length; i++) {
                    if (i == arr.length) arr = Arrays.copyOf(arr, (int) Math.min(length, 2L * i));
                    arr[i] = in.readLong();
                }
                return arr;
            }
            default:
                // An unknown id fails the whole read, since its payload size can't be known and
                // the rest of the stream can't be parsed.
                throw new IOException("Unknown NBT tag type " + type);
        }
    }

    private static int length(DataInput in) throws IOException {
        int len = in.readInt();
        // Only negative values are refused here; a large one is bounded by the data actually
        // present.
        if (len < 0) throw new IOException("Negative NBT length " + len);
        return len;
    }

    // ---- Writing ----------------------------------------------------------------------

    /** Writes a gzip-compressed NBT file. */
    static void writeGzip(Root root, OutputStream out) throws IOException {
        // Header mirrors readRoot; closing the chain writes the gzip trailer and also closes out.
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)))) {
            data.writeByte(COMPOUND);
            data.writeUTF(root.name());
            writeCompound(data, root.value());
        }
    }

    /** Writes a gzip-compressed NBT file to bytes. */
    static byte[] writeGzip(Root root) throws IOException {
        // ByteArrayOutputStream stays readable after close, so the bytes are taken once writeGzip
        // has finished.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        writeGzip(root, buffer);
        return buffer.toByteArray();
    }

    /**
     * Entries go out in map order as type byte, key, payload, and an END byte closes the compound;
     * a null value makes typeOf throw.
     */
    private static void writeCompound(DataOutput out, Compound map) throws IOException {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            byte type = typeOf(entry.getValue());
            out.writeByte(type);
            out.writeUTF(entry.getKey());
            writePayload(out, type, entry.getValue());
        }
        out.writeByte(END);
    }

    private static void writePayload(DataOutput out, byte type, Object value) throws IOException {
        switch (type) {
            case BYTE:
                out.writeByte((Byte) value);
                break;
            case SHORT:
                out.writeShort((Short) value);
                break;
            case INT:
                out.writeInt((Integer) value);
                break;
            case LONG:
                out.writeLong((Long) value);
                break;
            case FLOAT:
                out.writeFloat((Float) value);
                break;
            case DOUBLE:
                out.writeDouble((Double) value);
                break;
            case BYTE_ARRAY: {
                byte[] arr = (byte[]) value;
                // The int length prefix matches what length() reads back.
                out.writeInt(arr.length);
                out.write(arr);
                break;
            }
            case STRING:
                out.writeUTF((String) value);
                break;
            case LIST: {
                ListTag list = (ListTag) value;
                // The element type comes from the first element, or from the stored type for an
                // empty list, and every element must match it before any is written; e.g. items 1
                // and 2L fail as INT then LONG.
                byte elementType = list.items.isEmpty() ? list.type : typeOf(list.items.get(0));
                for (Object element : list.items) {
                    if (typeOf(element) != elementType) throw new IOException("Mixed tag types in one NBT list");
                }
                out.writeByte(elementType);
                out.writeInt(list.items.size());
                for (Object element : list.items) writePayload(out, elementType, element);
                break;
            }
            case COMPOUND:
                writeCompound(out, (Compound) value);
                break;
            case INT_ARRAY: {
                int[] arr = (int[]) value;
                out.writeInt(arr.length);
                // DataOutput writes each value big-endian, which is what readInt and readLong
                // expect.
                for (int i : arr) out.writeInt(i);
                break;
            }
            case LONG_ARRAY: {
                long[] arr = (long[]) value;
                out.writeInt(arr.length);
                for (long i : arr) out.writeLong(i);
                break;
            }
            default:
                throw new IOException("Cannot write NBT type " + type);
        }
    }

    /** The NBT type id of a Java value. */
    static byte typeOf(Object value) throws IOException {
        // Matches exact boxed or array classes; anything else, including null, Boolean, a plain
        // Map or a plain List, throws.
        if (value instanceof Byte) return BYTE;
        if (value instanceof Short) return SHORT;
        if (value instanceof Integer) return INT;
        if (value instanceof Long) return LONG;
        if (value instanceof Float) return FLOAT;
        if (value instanceof Double) return DOUBLE;
        if (value instanceof byte[]) return BYTE_ARRAY;
        if (value instanceof String) return STRING;
        if (value instanceof ListTag) return LIST;
        if (value instanceof Compound) return COMPOUND;
        if (value instanceof int[]) return INT_ARRAY;
        if (value instanceof long[]) return LONG_ARRAY;
        throw new IOException("Not an NBT value: " + (value == null ? "null" : value.getClass().getName()));
    }

    // ---- Text & copying ---------------------------------------------------------------

    /** Vanilla-style SNBT for an arbitrary NBT value. */
    static String snbt(Object value) {
        // Unlike the binary writer, this never throws: a value of no known type simply adds
        // nothing.
        StringBuilder sb = new StringBuilder();
        snbt(sb, value);
        return sb.toString();
    }

    private static void snbt(StringBuilder sb, Object value) {
        // Suffix letters mark the type, e.g. (byte) 5 gives 5b and 2L gives 2L; ints carry none.
        if (value instanceof Byte b) {
            sb.append(b).append('b');
        } else if (value instanceof Short s) {
            sb.append(s).append('s');
        } else if (value instanceof Integer i) {
            sb.append(i);
        } else if (value instanceof Long l) {
            sb.append(l).append('L');
        } else if (value instanceof Float f) {
            sb.append(f).append('f');
        } else if (value instanceof Double d) {
            sb.append(d).append('d');
        } else if (value instanceof String s) {
            quote(sb, s);
        } else if (value instanceof byte[] arr) {
            sb.append("[B;");
            // e.g. bytes {1, 2} give [B;1b,2b]; an empty array gives [B;].
            for (int i = 0; i < arr.length; i++) sb.append(i == 0 ? "" : ",").append(arr[i]).append('b');
            sb.append(']');
        } else if (value instanceof int[] arr) {
            sb.append("[I;");
            for (int i = 0; i < arr.length; i++) sb.append(i == 0 ? "" : ",").append(arr[i]);
            sb.append(']');
        } else if (value instanceof long[] arr) {
            sb.append("[L;");
            for (int i = 0; i < arr.length; i++) sb.append(i == 0 ? "" : ",").append(arr[i]).append('L');
            sb.append(']');
        } else if (value instanceof ListTag list) {
            // Elements are printed without an element-type prefix, each in its own SNBT form.
            sb.append('[');
            for (int i = 0; i < list.items.size(); i++) {
                if (i > 0) sb.append(',');
                snbt(sb, list.items.get(i));
            }
            sb.append(']');
        } else if (value instanceof Compound map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                // Keys are always quoted, even ones that need no quotes.
                quote(sb, entry.getKey());
                sb.append(':');
                snbt(sb, entry.getValue());
            }
            sb.append('}');
        }
    }

    /**
     * Only the double quote and backslash are escaped, so a"b becomes "a\"b"; every other
     * character, newlines included, passes through unchanged.
     */
    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') sb.append('\\');
            sb.append(c);
        }
        sb.append('"');
    }

    /** A deep copy of an NBT value, so callers can't mutate the source. */
    static Object copy(Object value) {
        // Recurses through compounds and lists so no nested container is shared; a ListTag keeps
        // its recorded type even when empty.
        if (value instanceof Compound map) {
            Compound out = new Compound();
            for (Map.Entry<String, Object> entry : map.entrySet()) out.put(entry.getKey(), copy(entry.getValue()));
            return out;
        }
        if (value instanceof ListTag list) {
            List<Object> items = new ArrayList<>(list.items.size());
            for (Object item : list.items) items.add(copy(item));
            return new ListTag(list.type, items);
        }
        // Arrays are mutable, so each is cloned rather than shared.
        if (value instanceof byte[] arr) return arr.clone();
        if (value instanceof int[] arr) return arr.clone();
        if (value instanceof long[] arr) return arr.clone();
        return value; // primitives & strings are immutable
    }
}
